package com.zaldator.erp.venrnp.share.handler;

import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.query.QueryOutputInfo;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.erp.venrnp.share.util.VenrnPortalUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Row filter for queries that matches guarded id columns by source table, reading values under
 * alias_column names.
 */
public class VenrnpEbiQueryRowHandler extends QueryRowHandler {

  private boolean isVU = false;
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
    if (isVU) {
      applyVendorDataGuard(srcTable);
      applyAccessibleProDataGuard(srcTable);
    }

    return true;
  }

  /**
   * Only the id output column from table ven is read as a vendor id, so each ven id column's
   * value is compared with accessible vendor ids.
   */
  private void applyVendorDataGuard(SqlTable srcTable) {
    boolean hasVenData = false;

    List<String> venIdColNameList = ListLib.newList();

    Collection<QueryOutputInfo> outputCols = this.getOutputColumns();
    for (QueryOutputInfo out: outputCols) {
      String tableName = out.getTableName();
      String alias = out.getTableAlias();
      String colName = out.getColName();

      if (tableName.equals("ven") && "id".equals(colName)) {
        // Row values are keyed as alias_column; for example alias "v" and column "id" give "v_id".
        venIdColNameList.add(alias+"_"+colName);
        hasVenData = true; // the data of application will be restricted by ven columns
      }
    }

    if (hasVenData) { // only if output contains ven columns
      @SuppressWarnings("serial")
      ITableDelete tableDelete = new TableDeleteAdapter(srcTable) {
        @Override
        public boolean condition() {
          if (venIdColNameList.size() > 0) {
            for (String vc: venIdColNameList) {
              long venId = rowData.getLong(srcRow, vc);
              // Rows keep values of 0 or less; any one inaccessible id deletes the row.
              if (venId > 0 && !accessibleVenIds.contains(venId)) { // CONDITION not accessible will be filtered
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

  /**
   * Same rule for table pro, comparing each pro id column's value with accessible product ids.
   */
  private void applyAccessibleProDataGuard(SqlTable srcTable) {
    boolean hasProData = false;

    List<String> proIdColNameList = ListLib.newList();

    Collection<QueryOutputInfo> outputCols = this.getOutputColumns();
    for (QueryOutputInfo out: outputCols) {
      String tableName = out.getTableName();
      String alias = out.getTableAlias();
      String colName = out.getColName();

      if (tableName.equals("pro") && "id".equals(colName)) {
        proIdColNameList.add(alias+"_"+colName);
        hasProData = true; // the data of application will be restricted by pro columns
      }
    }

    if (hasProData) { // only if output contains pro columns
      @SuppressWarnings("serial")
      ITableDelete tableDelete = new TableDeleteAdapter(srcTable) {
        @Override
        public boolean condition() {
          if (proIdColNameList.size() > 0) {
            for (String pc: proIdColNameList) {
              long proId = rowData.getLong(srcRow, pc);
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
