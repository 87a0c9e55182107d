/*
 * Rewrites preTaxAmt, preTaxDomAmt and taxDomAmt on header rows of each table pair in
 * moduleTables, for every dept id that has a befile row with useVat = 1, after saving the current
 * amounts into the datafix_206294_2 backup table. Per pair and per id, header rows are loaded,
 * footer charge and discount lines are totalled by header id, and one update statement per header
 * is added to a buffer. Each pair's buffer is executed once, in a single transaction, after every
 * id has been handled. The result is the number of queued header updates, or -1 if executing or
 * closing any batch failed.
 */
package com.zaldator.erp.zacvat.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

public class ZAcVatGstImplTwoDataFix2 extends DataFixAdapter {
  /**
   * Header table and footer table pairs; a footer row's hId refers to its header's id, and an
   * empty name means that side is not read.
   */
  private String moduleTables[][] = new String[][] {{"mainartran", "artrant"}
      , {"mainaptran", "aptrant"}

  };

  public int run() {
    int count = 0;
    StringBuilder sb = new StringBuilder();
    // Dept ids having a befile row with useVat = 1; each is applied as the beId filter in the
    // queries that follow.
    sb.append("select a.id from dept a, befile b");
    sb.append(" where a.id = b.beId and b.useVat = 1");
    SqlTable beTable = CawDs.getResult(sb.toString());

    // backup table keeping the original amounts before they are recalculated
    sb = new StringBuilder();
    // Selecting with 1 = 2 copies just the mainartran column layout plus a 100-character
    // tableName, and "if not exists" leaves a backup from a previous run untouched.
    sb.append(" create table if not exists datafix_206294_2 ");
    sb.append(" as ");
    sb.append(" select a.ce01Module, a.id, a.beId, cast('' as char(100)) as tableName ");
    sb.append(" , a.preTaxAmt as preTaxTtlAmt, a.preTaxAmt as preTaxTtlCharge, a.preTaxAmt as preTaxTtlDisc, a.preTaxAmt, a.preTaxDomAmt, a.taxAmt, a.taxDomAmt ");
    sb.append(" from mainartran a ");
    sb.append(" where 1 = 2; ");

    try {
      CawDs.runUpdate(sb.toString());
    } catch (SQLException e) {
      // Errors creating the table are printed and the run continues.
      e.printStackTrace();
    }

    for (String[] tables : moduleTables) {
      String mainTableName = tables[0];
      String footerTableName = tables[1];

      // Holds the updates from all beIds of the current table pair until the beId loop ends.
      StringBuilder upSql = new StringBuilder();
      for (Iterator<Integer> beIterator = beTable.iterator(); beIterator.hasNext(); ) {
        int beRow = beIterator.next();
        // Decimal places for rounding this beId's amounts.
        int amtDecimal = MacUtil.getAmtDecimal(beTable.getLong(beRow, "id"));

        if (!StringLib.isEmpty(mainTableName)) {
          sb = new StringBuilder();
          sb.append(" insert into datafix_206294_2(ce01Module, id, beId, tableName, preTaxTtlAmt, preTaxTtlCharge, preTaxTtlDisc, preTaxAmt, preTaxDomAmt, taxAmt, taxDomAmt) ");
          sb.append(" select a.ce01Module, a.id, a.beId, '" + mainTableName + "', 0, 0, 0, a.preTaxAmt, a.preTaxDomAmt, a.taxAmt, a.taxDomAmt ");
          sb.append(" from " + mainTableName + " a ");
          // Rows already saved under the same (id, tableName) are excluded, so repeated runs keep
          // the amounts from before the first recalculation; ids of zero or below are never saved.
          sb.append(" where id > 0 and (a.id, '" + mainTableName + "') not in (select x.id, x.tableName from datafix_206294_2 x) ");
          sb.append(" and beId = " + beTable.getLong(beRow, "id"));

          try {
            CawDs.runUpdate(sb.toString());
          } catch (SQLException e) {
            e.printStackTrace();
            // A failed backup insert skips this beId entirely, so none of its headers is updated
            // without a saved copy.
            continue;
          }
        }

        SqlTable mainTable = null;
        SqlTable footerTable = null;
        TableStaticIndexAdapter footerIndex = null;

        if (!StringLib.isEmpty(mainTableName)) {
          StringBuilder getSql = new StringBuilder();
          // rate gives the domestic conversion; taxAmt and depoAmt are inputs to the new values.
          getSql.append("select id, beId, rate, taxAmt, depoAmt from " + mainTableName);
          getSql.append(" where beId = " + beTable.getLong(beRow, "id") + ";");
          mainTable = CawDs.getResult(getSql.toString());
        }

        if (!StringLib.isEmpty(footerTableName)) {
          StringBuilder getSql = new StringBuilder();
          getSql.append(" select beId, hId, sum(taxAmt) as taxAmt");
          // Grouped per header (hId): discount and charge lines have their preTaxAmt summed into
          // separate columns, and any other c_d value counts toward neither.
          getSql.append(", sum(case when c_d = 'discount' then preTaxAmt else 0 end) as preTaxDisc");
          getSql.append(", sum(case when c_d = 'charge' then preTaxAmt else 0 end) as preTaxCharge");
          getSql.append(" from " + footerTableName);
          getSql.append(" where beId = " + beTable.getLong(beRow, "id"));
          getSql.append(" group by beId, hId");
          getSql.append(";");

          footerTable = CawDs.getResult(getSql.toString());
          footerIndex = new TableStaticIndexAdapter(footerTable) {
            @Override
            public String getIndexKey() {
              // Must produce the same beId + "^.^" + hId form that the seek builds from a header's
              // beId and id.
              return src.getLong(srcRow, "beId") + "^.^" + src.getLong(srcRow, "hId");
            }
          };

          footerIndex.action();
        }

        if (mainTable != null && mainTable.size() > 0) {
          for (Iterator<Integer> mainIterator = mainTable.iterator(); mainIterator.hasNext(); ) {
            int mainRow = mainIterator.next();

            double ttlPreTaxCharge = 0;
            double ttlPreTaxDisc = 0;

            if (footerTable != null && footerIndex != null) {
              // Charge and discount totals are taken only when seek gives a row number above zero;
              // otherwise both remain zero.
              int seekRow = footerIndex.seek(mainTable.getLong(mainRow, "beId") + "^.^" + mainTable.getLong(mainRow, "id"));
              if (seekRow > 0) {
                ttlPreTaxCharge += footerTable.getDouble(seekRow, "preTaxCharge");
                ttlPreTaxDisc += footerTable.getDouble(seekRow, "preTaxDisc");
              }
            }

            // After a failed batch sets count to -1, no further increments happen.
            if (count >= 0) {
              count++;
            }
            upSql.append(" update " + mainTableName);
            // Example: charge 200, discount 50, depoAmt 40 give preTaxAmt 110; rate 2 then gives
            // preTaxDomAmt 220, and taxAmt 11 gives taxDomAmt 22; all are rounded with amtDecimal.
            upSql.append(" set preTaxAmt = " + MathLib.round(ttlPreTaxCharge - ttlPreTaxDisc - mainTable.getDouble(mainRow, "depoAmt"), amtDecimal));
            upSql.append(", preTaxDomAmt = " + MathLib.round((ttlPreTaxCharge - ttlPreTaxDisc - mainTable.getDouble(mainRow, "depoAmt")) * mainTable.getDouble(mainRow, "rate"), amtDecimal));
            upSql.append(", taxDomAmt = " + MathLib.round(mainTable.getDouble(mainRow, "taxAmt") * mainTable.getDouble(mainRow, "rate"), amtDecimal));
            upSql.append(" where id = " + mainTable.getLong(mainRow, "id"));
            upSql.append(";\n");
          }
        }
      }

      // The buffered updates of this pair run as one semicolon-separated statement with
      // auto-commit off, so they are committed together or rolled back below.
      if (upSql.length() > 0) {
        Connection conn = null;
        PreparedStatement updateStmt = null;
        try {
          conn = CawDs.getConnection();
          conn.setAutoCommit(false);
          // Prepared through CawDs.prepareStatement_Conn on the connection whose auto-commit was
          // just turned off.
          updateStmt = CawDs.prepareStatement_Conn(conn, upSql.toString());
          updateStmt.execute();
          updateStmt.close();
          conn.commit();
        } catch (Exception exc) {
          CawLog.logException(exc);
          try {
            if (conn != null && !conn.getAutoCommit()) {
              conn.rollback();
            }
          } catch (Exception rbEx) {
            CawLog.logException(rbEx);
          }
          // Flags the run as failed; the remaining table pair is still processed.
          count = -1;
        } finally {
          try {
            if (updateStmt != null && !updateStmt.isClosed()) {
              updateStmt.close();
            }
          } catch (Exception efEx) {
            CawLog.logException(efEx);
            // Failing to close the statement also flags the run, even if the commit went through.
            count = -1;
          }

          if (conn != null) {
            try {
              conn.close();
            } catch (Exception exc) {
              CawLog.logException(exc);
              count = -1;
            }
          }
        }
      }
    }

    // Number of header updates queued over both table pairs, or -1 if any batch step failed.
    return count;
  }
}
