/*
 * Allocates each invoice's remaining balance across the rows of the table named by the hpdata
 * argument, in that table's order. The allocated amounts are then written into the query rows.
 * init loads both tables and indexes them by beId, invId and tranType. It then walks the hp rows
 * and lowers the invoice bal as amounts are applied. pass copies the bal of the next hp row into
 * each query row. The query rows must therefore match the hp table in order and count.
 */
package com.zaldator.erp.ac.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;

public class OutInvBalanceHandler extends QueryRowHandler {
  /**
   * init builds hpData and hpIndex only once (and none without the hpdata argument), but it
   * rebuilds the invoice table and applies the balances again every time it runs.
   */
  private TableStaticIndexAdapter hpIndex = null;
  private SqlTable hpData = null;
  /**
   * A 1-based cursor into hpData that advances once per row passed. init does not reset it.
   */
  private int rowIndex = 1;

  @Override
  protected void init() {
    if (hpData == null && getArgMap().containsKey("hpdata")) {
      hpData = getSqlResultWithTran("select * from " + getArgMap().get("hpdata"));
      hpIndex = new TableStaticIndexAdapter(hpData) {
        @Override
        public String getIndexKey() {
          return src.getValue(srcRow, "beId") + "^v^" +
              src.getValue(srcRow, "invId") + "^v^" +
              src.getValue(srcRow, "tranType");
        }
      };
      hpIndex.action();
    }

    SqlTable invData = null;
    TableStaticIndexAdapter invIndex = null;

    if (getArgMap().containsKey("maininv")) {
      // Only invoices whose bal differs from their invAmt are loaded.
      invData = getSqlResultWithTran("select a.beId, a.tranType, a.invId, a.bal from " +
          getArgMap().get("maininv") +
          " a where abs(a.invAmt - a.bal) > 0 order by a.beId, a.tranType, a.invId");
      invIndex = new TableStaticIndexAdapter(invData) {
        @Override
        public String getIndexKey() {
          return src.getValue(srcRow, "beId") + "^v^" +
              src.getValue(srcRow, "invId") + "^v^" +
              src.getValue(srcRow, "tranType");
        }
      };
      invIndex.action();
    }

    if (hpIndex != null) {
      double payAmt = 0, hpAmt = 0;

      for (int i = 1; i <= hpData.size(); i++) {
        String indexKey = hpData.getValue(i, "beId") + "^v^" +
            hpData.getValue(i, "invId") + "^v^" +
            hpData.getValue(i, "tranType");
        Integer invRow = null;
        if (invIndex != null && invData != null) {
          invRow = invIndex.seek(indexKey);
          // payAmt is the amount left to be paid
          payAmt = invData.getDouble(invRow, "bal");
        }
        hpAmt = hpData.getDouble(i, "amt");
        // Example: with an invoice bal of 100, an hp row of 30 gets bal 30 and the invoice drops
        // to 70. A later hp row of 90 then gets bal 70, and the invoice goes to 0. When the
        // balance is zero, the hp row keeps its bal as loaded.
        if (payAmt >= hpAmt && payAmt > 0) {
          // apply hp entirely
          hpData.setDouble(i, "bal", hpAmt);
          Integer[] invRows = invIndex.seekMultiple(indexKey);
          for (int row : invRows) {
            invData.setDouble(row, "bal", invData.getDouble(row, "bal") - hpAmt);
          }
        } else if (payAmt < hpAmt && payAmt > 0) {
          // apply remaining part
          hpData.setDouble(i, "bal", payAmt);
          Integer[] invRows = invIndex.seekMultiple(indexKey);
          for (int row : invRows) {
            invData.setDouble(row, "bal", 0);
          }
        }
      }
    }
  }

  @Override
  protected boolean pass(SqlTable rowData) {
    if (hpIndex != null) {
      rowData.setDouble(1, "bal", hpData.getDouble(rowIndex, "bal"));
      rowIndex++;
    }
    return true;
  }
}
