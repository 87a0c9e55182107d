/*
 * Filters query result rows for customer portal users by deleting rows in place, so pass always
 * returns true. Each pass reloads whether the current user is a portal user and the sets of
 * accessible customer and product ids. For portal users, the customer guard runs first and then
 * the product guard, both on the same rowData. A column counts as a customer or product reference
 * when it is the id column of table cus or pro. It also counts when its dictionary column is not
 * skip-access and its default lookup pattern's cached search info names access module cus or pro.
 */
package com.zaldator.erp.cusrnp.share.handler;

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
import com.zaldator.erp.cusrnp.share.util.CusrnPortalUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CusrnpEbiComQueryRowHandler extends QueryRowHandler {

  private boolean isCU = false;
  /**
   * Replaced on every pass call and read by the delete conditions built in both guards.
   */
  private Set<Long> accessibleCusIds = new HashSet<>();
  private Set<Long> accessibleProIds = new HashSet<>();

  @Override
  protected void init() {

  }

  @Override
  protected boolean pass(SqlTable rowData) {
    // Refreshed per call so the guards use the current user's state, not values left from an
    // earlier call.
    isCU = CusrnPortalUtil.isCustomerPortalUser();
    accessibleCusIds = CusrnPortalUtil.getAccessibleCustomers();
    accessibleProIds = CusrnPortalUtil.getAccessibleProducts();

    if (isCU) {
      applyCustomerDataGuard(rowData);
      applyAccessibleProDataGuard(rowData);
    }
    return true;
  }

  /**
   * Collects the output codes of columns holding customer ids, then deletes rows where any such
   * column holds a positive id missing from accessibleCusIds.
   */
  private void applyCustomerDataGuard(SqlTable rowData) {
    boolean hasCus = false;
    List<String> cusColCodeList = ListLib.newList();
    Collection<QueryOutputInfo> outputColumns = this.getOutputColumns();
    for (QueryOutputInfo out : outputColumns) {
      String tableName = out.getTableName();
      String colName = out.getColName();
      String colCode = out.getCode();

      DdTable ddTable = CawGlobal.getDDTable(tableName);
      if (ddTable != null) {
        DdColumn col = ddTable.getColumn().get(colName);
        // This test comes before isSkipAccess, so the cus id column is guarded even when its
        // dictionary entry is marked skip-access.
        if (tableName.equals("cus") && colName.equals("id")) {
          cusColCodeList.add(colCode);
          hasCus = true;
        } else if (col.isSkipAccess()) {
          // skip columns excluded from access control
        } else {
          CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
          if (pattern != null && pattern instanceof LookupPattern) {
            String subLookupType = ((LookupPattern) pattern).getCode();
            // The lookup code keys the cached search info; without a cached entry or an access
            // module of cus, the column is not treated as a customer reference.
            StSearchInfo subSearch = (StSearchInfo) CawCache.getObject(StSearchInfo.CACHE_KEY, subLookupType);
            if (subSearch != null && !StringLib.isEmpty(subSearch.getAccessModule())
                && subSearch.getAccessModule().equals("cus")) {
              cusColCodeList.add(colCode);
              hasCus = true;
            }
          }
        }
      }
    }

    if (hasCus) {
      ITableDelete delete = new TableDeleteAdapter(rowData) {

        @Override
        public boolean condition() {
          if (cusColCodeList.size() > 0) {
            for (String field : cusColCodeList) {
              // Values are read by output code, not by table alias.
              long cusId = rowData.getLong(srcRow, field);
              // Ids of zero or less never delete a row; for example, cusId 0 keeps the row, while
              // cusId 42 outside the set deletes it.
              if (cusId > 0 && !accessibleCusIds.contains(cusId)) {
                return true;
              }
            }
          }
          return false;
        }
      };
      delete.action();
    }
  }

  /**
   * Same scan as the customer guard, but keyed on table pro and access module pro and checked
   * against accessibleProIds.
   */
  private void applyAccessibleProDataGuard(SqlTable rowData) {
    boolean hasPro = false;
    List<String> proColCodeList = ListLib.newList();
    Collection<QueryOutputInfo> outputColumns = this.getOutputColumns();
    for (QueryOutputInfo out : outputColumns) {
      String tableName = out.getTableName();
      String colName = out.getColName();
      String colCode = out.getCode();

      DdTable ddTable = CawGlobal.getDDTable(tableName);
      if (ddTable != null) {
        DdColumn col = ddTable.getColumn().get(colName);
        if (tableName.equals("pro") && colName.equals("id")) {
          proColCodeList.add(colCode);
          hasPro = true;
        } else if (col.isSkipAccess()) {
          // skip columns excluded from access control
        } else {
          CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
          if (pattern != null && pattern instanceof LookupPattern) {
            String subLookupType = ((LookupPattern) pattern).getCode();
            StSearchInfo subSearch = (StSearchInfo) CawCache.getObject(StSearchInfo.CACHE_KEY, subLookupType);
            if (subSearch != null && !StringLib.isEmpty(subSearch.getAccessModule())
                && subSearch.getAccessModule().equals("pro")) {
              proColCodeList.add(colCode);
              hasPro = true;
            }
          }
        }
      }
    }

    if (hasPro) {
      ITableDelete delete = new TableDeleteAdapter(rowData) {

        @Override
        public boolean condition() {
          if (proColCodeList.size() > 0) {
            for (String field : proColCodeList) {
              // One inaccessible product column is enough to delete the row, even if other product
              // columns in it are accessible.
              long proId = rowData.getLong(srcRow, field);
              if (proId > 0 && !accessibleProIds.contains(proId)) {
                return true;
              }
            }
          }
          return false;
        }
      };
      delete.action();
    }
  }
}
