/*
 * Recalculates the pre-tax, domestic pre-tax and domestic tax amounts of header rows in each table
 * pair listed in moduleTables, for every dept id that has a befile row with useVat = 1, after
 * first copying the old amounts into the datafix_206294 backup table. For each pair and each of
 * those ids, header rows are read, the paired footer lines are summed per header id, and one
 * update statement per header is appended to a shared buffer. That buffer runs once per table
 * pair, in a single transaction, after all ids are processed. The returned count is the number of
 * queued header updates, or -1 after any failure to execute or close a batch.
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

public class ZAcVatGstImplTwoDataFix extends DataFixAdapter {
  /**
   * Each entry pairs a header table with its footer table, whose hId points at the header's id; an
   * empty name skips reading that side.
   */
  private String moduleTables[][] = new String[][] {{"mainartran", "artrant"}
      , {"mainaptran", "aptrant"}

  };

  public int run() {
    int count = 0;
    StringBuilder sb = new StringBuilder();
    // Dept ids whose befile row has useVat = 1; each one is used as the beId filter for every
    // query below.
    sb.append("select a.id from dept a, befile b");
    sb.append(" where a.id = b.beId and b.useVat = 1");
    SqlTable beTable = CawDs.getResult(sb.toString());

    // backup table keeping the original amounts before they are recalculated
    sb = new StringBuilder();
    // The 1 = 2 filter copies only the column layout of mainartran plus a 100-character tableName,
    // and "if not exists" keeps any backup left by an earlier run.
    sb.append(" create table if not exists datafix_206294 ");
    sb.append(" as ");
    sb.append(" select a.ce01Module, a.id, a.beId, cast('' as char(100)) as tableName ");
    sb.append(" , a.preTaxAmt as preTaxTtlAmt, a.preTaxAmt as preTaxTtlCharge, a.preTaxAmt as preTaxTtlDisc, a.preTaxAmt, a.preTaxDomAmt, a.taxAmt, a.taxDomAmt ");
    sb.append(" from mainartran a ");
    sb.append(" where 1 = 2; ");

    try {
      CawDs.runUpdate(sb.toString());
    } catch (SQLException e) {
      // A failure here is only printed, and the run carries on.
      e.printStackTrace();
    }

    for (String[] tables : moduleTables) {
      String mainTableName = tables[0];
      String footerTableName = tables[1];

      // Gathers updates from every beId of this table pair so they can all run together after the
      // beId loop.
      StringBuilder upSql = new StringBuilder();
      for (Iterator<Integer> beIterator = beTable.iterator(); beIterator.hasNext(); ) {
        int beRow = beIterator.next();
        // Number of decimals used when rounding this beId's recalculated amounts.
        int amtDecimal = MacUtil.getAmtDecimal(beTable.getLong(beRow, "id"));

        if (!StringLib.isEmpty(mainTableName)) {
          sb = new StringBuilder();
          sb.append(" insert into datafix_206294(ce01Module, id, beId, tableName, preTaxTtlAmt, preTaxTtlCharge, preTaxTtlDisc, preTaxAmt, preTaxDomAmt, taxAmt, taxDomAmt) ");
          sb.append(" select a.ce01Module, a.id, a.beId, '" + mainTableName + "', 0, 0, 0, a.preTaxAmt, a.preTaxDomAmt, a.taxAmt, a.taxDomAmt ");
          sb.append(" from " + mainTableName + " a ");
          // The NOT IN check on (id, tableName) saves each header row only once, so a rerun never
          // overwrites the amounts kept from before the first recalculation; ids of zero or below
          // are not saved.
          sb.append(" where id > 0 and (a.id, '" + mainTableName + "') not in (select x.id, x.tableName from datafix_206294 x) ");
          sb.append(" and beId = " + beTable.getLong(beRow, "id"));

          try {
            CawDs.runUpdate(sb.toString());
          } catch (SQLException e) {
            e.printStackTrace();
            // If the backup insert fails, this beId's headers get no update, so no row is changed
            // without its old amounts being saved.
            continue;
          }
        }

        SqlTable mainTable = null;
        SqlTable footerTable = null;
        TableStaticIndexAdapter footerIndex = null;

        if (!StringLib.isEmpty(mainTableName)) {
          StringBuilder getSql = new StringBuilder();
          // rate converts to domestic currency; taxAmt and depoAmt feed the new amounts.
          getSql.append("select id, beId, rate, taxAmt, depoAmt from " + mainTableName);
          getSql.append(" where beId = " + beTable.getLong(beRow, "id") + ";");
          mainTable = CawDs.getResult(getSql.toString());
        }

        if (!StringLib.isEmpty(footerTableName)) {
          StringBuilder getSql = new StringBuilder();
          getSql.append(" select beId, hId, sum(taxAmt) as taxAmt");
          // One row per header (hId): preTaxAmt of discount lines and of charge lines is summed
          // separately, and lines with any other c_d value add to neither.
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
              // This key format must match the beId + "^.^" + id key used in the seek below.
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
              // Footer totals are added only when seek returns a row number above zero; otherwise
              // charge and discount both stay zero.
              int seekRow = footerIndex.seek(mainTable.getLong(mainRow, "beId") + "^.^" + mainTable.getLong(mainRow, "id"));
              if (seekRow > 0) {
                ttlPreTaxCharge += footerTable.getDouble(seekRow, "preTaxCharge");
                ttlPreTaxDisc += footerTable.getDouble(seekRow, "preTaxDisc");
              }
            }

            // Once a failed batch has set count to -1, it stays -1 for the rest of the run.
            if (count >= 0) {
              count++;
            }
            upSql.append(" update " + mainTableName);
            // preTaxAmt is charge minus discount minus depoAmt, e.g. 120 − 20 − 30 = 70; with rate
            // 1.5, preTaxDomAmt is 105, and taxDomAmt is the unchanged taxAmt times rate, so 7
            // gives 10.5; each is rounded with amtDecimal.
            upSql.append(" set preTaxAmt = " + MathLib.round(ttlPreTaxCharge - ttlPreTaxDisc - mainTable.getDouble(mainRow, "depoAmt"), amtDecimal));
            upSql.append(", preTaxDomAmt = " + MathLib.round((ttlPreTaxCharge - ttlPreTaxDisc - mainTable.getDouble(mainRow, "depoAmt")) * mainTable.getDouble(mainRow, "rate"), amtDecimal));
            upSql.append(", taxDomAmt = " + MathLib.round(mainTable.getDouble(mainRow, "taxAmt") * mainTable.getDouble(mainRow, "rate"), amtDecimal));
            upSql.append(" where id = " + mainTable.getLong(mainRow, "id"));
            upSql.append(";\n");
          }
        }
      }

      // All queued updates of this table pair are sent as one semicolon-separated statement on a
      // connection with auto-commit off, so they commit together or are rolled back below.
      if (upSql.length() > 0) {
        Connection conn = null;
        PreparedStatement updateStmt = null;
        try {
          conn = CawDs.getConnection();
          conn.setAutoCommit(false);
          updateStmt = conn.prepareStatement(upSql.toString());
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
          // Marks the whole run as failed; the next table pair is still processed.
          count = -1;
        } finally {
          try {
            if (updateStmt != null && !updateStmt.isClosed()) {
              updateStmt.close();
            }
          } catch (Exception efEx) {
            CawLog.logException(efEx);
            // A close failure also reports the run as failed, even after a successful commit.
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

    // Either the number of header updates queued across both table pairs, or -1.
    return count;
  }
}
