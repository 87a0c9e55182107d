/*
 * Static helpers for trade checkers. Three methods look up local trade EJBs through JNDI and
 * return null when the lookup fails. checkInvoiceOrderInfo brings invoice detail rows back in line
 * with a source document's lines. It keeps the footer lines sourced from orderModuleName and loads
 * invoice footer rows that point back at the first such line's hId. It drops rows whose order id
 * and lot already match, rewrites the rest and raises iRev on each affected invoice header.
 * Updates run on the given connection, or through CawDs without one, and any failure becomes a
 * FAILED_SAVE message.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.local.CommonLocal;
import com.zaldator.erp.trdg.share.interfaces.local.SourceOrderLocal;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

public class TradeCheckUtil {

  /**
   * A NamingException is printed and turned into null; callers must test for null before use.
   */
  public static StockLocal getStockEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_trdg/StockEJB", StockLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static CommonLocal getQueryEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_trdg/CommonEJB", CommonLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static SourceOrderLocal getSourceOrderEJB(){
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_trdg/SourceOrderEJB", SourceOrderLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }

  }


  /**
   * Without a connection, the updates are sent through CawDs.runUpdate instead of a caller-held
   * connection.
   */
  public static CheckMsg checkInvoiceOrderInfo(String moduleName, SqlTable footer,
      String orderModuleName,
      String invoiceModuleName, String orderIdField, String orderLotField) {
    return checkInvoiceOrderInfo(null, moduleName, footer, orderModuleName,
        invoiceModuleName, orderIdField, orderLotField);
  }

  public static CheckMsg checkInvoiceOrderInfo(Connection conn, String moduleName, SqlTable footer,
      String orderModuleName,
      String invoiceModuleName, String orderIdField, String orderLotField) {
    // table starts with footer's columns, and action() copies in the footer rows for which
    // condition() holds, so only lines sourced from orderModuleName remain.
    SqlTable table = footer.genEmptyTable();
    ITableAppend append = new TableAppendAuto(table, footer) {
      @Override
      public boolean condition() {
        return footer.getValueStr(incRow, "sourceType").equals(orderModuleName);
      }
    };
    append.action();

    if (table == null || table.size() <= 0) {
      return null;
    }

    Module invoiceModule = CawGlobal.getModule(invoiceModuleName);
    if (invoiceModule == null) {
      return null;
    }
    String invoiceMainName = invoiceModule.getMainTable();
    // The invoice detail table name comes from the module's mainFooter parameter; an empty name
    // ends the check with no change.
    String invoiceFooterName = ConvertLib.toString(invoiceModule.getParam().get("mainFooter"));

    if (invoiceFooterName.isEmpty()) {
      return null;
    }

    StringBuffer sql = new StringBuffer();
    // Only the first kept line's hId is used, so all kept lines are treated as one source
    // document.
    long hId = table.getLong(1, "hId");
    sql.append(
        " select a.hId, a.id, a.sourceId, a.proId, a.sourceType, a.sourceLot, a." + orderIdField
            + ", a." + orderLotField + ", 0 as tableRec");
    sql.append(" from " + invoiceFooterName + " a ");
    sql.append(" where a.sourceType = '" + moduleName + "' ");
    sql.append(" and a.sourceId = " + hId + ";");
    if (sql.toString().isEmpty()) {
      return null;
    }
    MacQuery query = new MacQuery(sql.toString());
    SqlTable errorInvoice = CawDs.getResult(query);

    if (errorInvoice == null || errorInvoice.size() <= 0) {
      return null;
    }

    // The index keys source lines on hId, proId and lot; invoice rows are looked up by sourceId,
    // proId and sourceLot, so an invoice row's sourceId pairs with a line's hId.
    TableStaticIndexAdapter tableIndex = MacUtil.getStaticIndex(table,
        new String[]{"hId", "proId", "lot"});
    // The loop runs from the last row down, so deleteRow(k) never shifts a row not yet visited.
    for (int k = errorInvoice.size(); k >= 1; k--) {
      int tableRec = tableIndex.seek(MacUtil.getIndexStr(errorInvoice, k,
          new String[]{"sourceId", "proId", "sourceLot"}));
      long orderId = errorInvoice.getLong(k, orderIdField);
      String orderLot = errorInvoice.getValueStr(k, orderLotField);

      // Example: an invoice row holding order id 10 and lot A, against a line with sourceId 12 and
      // lot A, is kept and later set to 12. A row with no matching line, or already equal, is
      // dropped.
      if (tableRec <= 0 || (table.getLong(tableRec, "sourceId") == orderId
          && table.getValueStr(tableRec, "sourceLot").equals(orderLot))) {
        errorInvoice.deleteRow(k);
        continue;
      }
      errorInvoice.setValue(k, "tableRec", tableRec);
    }

    if (errorInvoice.size() <= 0) {
      return null;
    }

    StringBuffer updateSql = new StringBuffer();
    List<Long> invoiceIdList = ListLib.newList();
    // The iterator yields row numbers as Integer objects, which are then read as 1-based rows.
    for (Iterator iterator = errorInvoice.iterator(); iterator.hasNext(); ) {
      Integer integer = (Integer) iterator.next();
      int i = integer;
      long invoiceId = errorInvoice.getLong(i, "hId");
      // invoiceIdList keeps each header id once, so each affected invoice gets a single iRev
      // increment.
      if (!invoiceIdList.contains(invoiceId)) {
        invoiceIdList.add(invoiceId);
      }
      long invoiceFooterId = errorInvoice.getLong(i, "id");

      int tableRec = errorInvoice.getInteger(i, "tableRec");
      long sourceId = table.getLong(tableRec, "sourceId");
      String sourceLot = table.getValueStr(tableRec, "sourceLot");

      // backslashes and quotes in the lot text are escaped so the value stays inside the SQL literal
      updateSql.append(
          "update " + invoiceFooterName + " a set a." + orderIdField + " = " + sourceId
              + ", a." + orderLotField + " = '" + StringLib.replaceSqlStr(sourceLot) + "' where a.id = "
              + invoiceFooterId + ";");
    }
    for (Long l : invoiceIdList) {
      long id = l;
      updateSql.append(
          "update " + invoiceMainName + " a set a.iRev = a.iRev + 1"
              + " where a.id = " + id + ";");
    }

    boolean status = true;
    // With a connection, the whole batch goes as one list entry; an exception or a false result
    // both set status to false.
    if (conn != null) {
      List<String> sqlList = ListLib.newList();
      sqlList.add(updateSql.toString());
      try {
        status = MacCheckerUtil.runSqlList(conn, sqlList);
      } catch (Exception e) {
        status = false;
      }
    } else {
      try {
        CawDs.runUpdate(updateSql.toString());
      } catch (Exception e) {
        status = false;
      }
    }

    if (!status) {
      CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "ce01_trdg.failUpInvOrderField");
      msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.failUpInvOrderField"));
      return msg;
    }

    return null;
  }

}
