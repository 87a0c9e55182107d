/*
 * Backs a screen for closing or reverting transaction lines, with string actions dispatched
 * through invokeMethod. prepareData defines the columns of the shared showTable. loadData fills it
 * from a web-service query, limited by the user's frame rights. updateData sends the ticked lines
 * back to the service, refreshes their flags and messages, then recomputes stock once per affected
 * transaction. prepareData must run first, since loadData and getFooterNumberDecimal read the
 * showTable field it creates.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.CawContext;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.util.MessageUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrdgClosedSettingBean {

  /**
   * Created by prepareData and replaced by updateData; loadData appends to it without clearing, so
   * only prepareData resets its rows.
   */
  SqlTable showTable;

  /**
   * Returns null for unknown actions, for the three footer query actions, and for updateData or
   * langChanged when no SqlTable is passed under "showTable".
   */
  public Object invokeMethod(Map<String, Object> maps) {
    String action = ConvertLib.toString(maps.get("action"));

    if (action.equals("prepareData")) {
      Object myController = maps.get("controller");
      if (myController != null && myController instanceof ViewController) {
        ViewController controller = (ViewController) myController;
        // Defaults are written only when the current value converts to an empty string, so a ship
        // type the user already chose is kept.
        if (ConvertLib.toString(controller.getVariable("poShipType")).isEmpty())
          controller.setVariable("poShipType", "an");

        if (ConvertLib.toString(controller.getVariable("soShipType")).isEmpty())
          controller.setVariable("soShipType", "dn");

        // Evaluated on every prepareData call for the business entity in the request, so the
        // screen can show or hide the dual-unit columns.
        controller.setVariable("isDualUnitEnabled",
            TradeUtil.isDualUnitEnabled(ConvertLib.toLong(maps.get("beId"))));
      }
      return prepareData();
    } else if (action.equals("footerCellEditable") || action.equals("footerCellVisible")
        || action.equals("getFooterLookupType")) {
      // nothing to do for these actions
    } else if (action.equals("getFooterNumberDecimal")) {
      return getFooterNumberDecimal(ConvertLib.toString(maps.get("tableName")),
          ConvertLib.toInteger(maps.get("rowIndex")), ConvertLib.toString(maps.get("columnName")));
    } else if (action.equals("loadData")) {
      return loadData(ConvertLib.toLong(maps.get("uId")), ConvertLib.toLong(maps.get("beId")),
          ConvertLib.toString(maps.get("module")), ConvertLib.toString(maps.get("footerIds")));
    } else if (action.equals("updateData")) {
      if (maps.get("showTable") != null && maps.get("showTable") instanceof SqlTable)
        return updateData(ConvertLib.toBoolean(maps.get("isclosing")),
            (SqlTable) maps.get("showTable"));
    } else if (action.equals("langChanged")) {
      if (maps.get("showTable") != null && maps.get("showTable") instanceof SqlTable)
        return langChanged((SqlTable) maps.get("showTable"));
    }
    return null;
  }


  /**
   * Builds a new empty table each time, dropping earlier rows. The last five columns are filled by
   * this bean rather than copied from the service rows.
   */
  public SqlTable prepareData() {
    showTable = new SqlTable();
    showTable.addField(new SqlTableField("closed", Boolean.class));
    showTable.addField(new SqlTableField("reverted", Boolean.class));
    showTable.addField(new SqlTableField("beId", long.class));
    showTable.addField(new SqlTableField("module", String.class));
    showTable.addField(new SqlTableField("moduleMess", String.class));
    showTable.addField(new SqlTableField("tranId", long.class));
    showTable.addField(new SqlTableField("tranCode", String.class));
    showTable.addField(new SqlTableField("tranDate", Date.class));
    showTable.addField(new SqlTableField("staffId", long.class));
    showTable.addField(new SqlTableField("proId", long.class));
    showTable.addField(new SqlTableField("bDesc", String.class));
    showTable.addField(new SqlTableField("dDesc", String.class));
    showTable.addField(new SqlTableField("lot", String.class));
    showTable.addField(new SqlTableField("qty", double.class));
    showTable.addField(new SqlTableField("outQty", double.class));
    showTable.addField(new SqlTableField("unitId", long.class));
    showTable.addField(new SqlTableField("dualQty", double.class));
    showTable.addField(new SqlTableField("outDualQty", double.class));
    showTable.addField(new SqlTableField("dualUnitId", long.class));
    showTable.addField(new SqlTableField("dualQtyDeci", int.class));

    showTable.addField(new SqlTableField("i18nField", String.class));

    showTable.addField(new SqlTableField("closedFooter", Boolean.class));
    showTable.addField(new SqlTableField("closedHeader", Boolean.class));
    showTable.addField(new SqlTableField("qtyDeci", int.class));
    showTable.addField(new SqlTableField("hasRight", Boolean.class));
    return showTable;
  }


  /**
   * Gives per-row decimal places for quantity columns; any other table or column yields -1. For
   * example, column "outQty" at row 3 returns that row's qtyDeci, and "dualQty" returns its
   * dualQtyDeci.
   */
  public int getFooterNumberDecimal(String tableName, int rowIndex, String columnName) {
    if ("showTable".equals(tableName)) {
      if (MacUtil.isIn(columnName, new String[] {"qty", "outQty"})) {
        return showTable.getInteger(rowIndex, "qtyDeci");
      } else if (MacUtil.isIn(columnName, new String[] {"dualQty", "outDualQty"})) {
        return showTable.getInteger(rowIndex, "dualQtyDeci");
      }
    }
    return -1;
  }

  /**
   * The service must return at least two tables: the first holds the candidate lines, and row 1 of
   * the second holds the decimal settings. With fewer, showTable comes back unchanged.
   */
  public SqlTable loadData(long uId, long beId, String module, String footerIds) {
    UserRightInfo urInfo = UserLib.getRight(uId);
    FrameRight frameRight = urInfo.getFrameRight(MacUtil.getMenuCode(module), beId);
    final String path = "erp/closedSetting/" + "loadData/" + uId + "/" + beId + "/" + module;

    final Map<String, String> queryParam = new HashMap<String, String>();
    queryParam.put("footerIds", footerIds.toString());

    final List<SqlTable> results = ErpQueryUtil.getWsDataListWithQueryParam(path, queryParam);
    if (results != null && results.size() > 1) {
      final SqlTable myTable = results.get(0);
      final SqlTable myTable2 = results.get(1);
      Module myModule = null;
      if (myTable != null && myTable.size() > 0) {
        // SqlTable rows are 1-based, hence the loop from 1 to size inclusive.
        for (int i = 1; i <= myTable.size(); i++) {
          // A line is shown only if the user may open other users' records or created it. For
          // example, with open_other false, createUid 7 and uId 5, the row is skipped.
          if (!(frameRight.isOpen_other() || myTable.getLong(i, "createUid") == uId))
            continue;
          // copyRow returns the index of the new row in showTable; every later setValue targets
          // that index, not i.
          int row = SqlTableLib.copyRow(i, myTable, showTable);
          // Editing follows the save right the same way the open right filters rows: save_other or
          // ownership grants it.
          if (frameRight.isSave_other() || myTable.getLong(i, "createUid") == uId)
            showTable.setValue(row, "hasRight", true);
          else
            showTable.setValue(row, "hasRight", false);

          // For a registered module, localized descriptions are used only when its params name a
          // mainFooter table and the source carries i18nField. Otherwise the raw module code is
          // shown as moduleMess.
          if (CawGlobal.getModule(module) != null) {
            myModule = CawGlobal.getModule(module);
            showTable.setValue(row, "moduleMess", myModule.getMess());
            String tableName = ConvertLib.toString(myModule.getParam().get("mainFooter"));
            if (!StringLib.isEmpty(tableName) && myTable.isFieldExist("i18nField")) {
              showTable.setValue(row, "bDesc",
                  MacBeanUtil.getI18nValueStr(tableName, myTable, i, "bDesc"));
              showTable.setValue(row, "dDesc",
                  MacBeanUtil.getI18nValueStr(tableName, myTable, i, "dDesc"));
            }
          } else
            showTable.setValue(row, "moduleMess", module);

          // These calls work on source row i in myTable, for the tran, staff, product, unit and
          // dual-unit lookups.
          MacBeanUtil.setLookupShow(true, "id", myTable, i, "tran");
          MacBeanUtil.setLookupShow(true, "staff", myTable, i, "staff");
          MacBeanUtil.setLookupShow(true, "pro", myTable, i, "pro");
          MacBeanUtil.setLookupShow(true, "proUnit", myTable, i, "unit");
          MacBeanUtil.setLookupShow(true, "proDualUnit", myTable, i, "dualUnit");
          // Every row gets the same decimal places, taken from row 1 of the second result table.
          showTable.setValue(row, "qtyDeci", myTable2.getInteger(1, "qtyDeci"));
          showTable.setValue(row, "dualQtyDeci", myTable2.getInteger(1, "dualQtyDeci"));
        }
      }

      // Reached only when the service answered with two or more tables. An empty showTable here
      // means no line passed the open-right filter.
      if (showTable.size() == 0) {
        WebUtil.showMessage(CawGlobal.getMess("ce01_core.noMathes"));
      }
    }
    return showTable;
  }

  /**
   * The parameter shadows the field and is final so the anonymous appender below can read it.
   */
  public SqlTable updateData(final boolean isclosing, final SqlTable showTable) {
    final SqlTable selectTable = showTable.genEmptyTable();

    // Copies into selectTable each showTable row where the condition holds, with incRow as the
    // current row. In closing mode the "closed" tick selects a row; in revert mode the "reverted"
    // tick does.
    final ITableAppend footerAppend = new TableAppendAuto(selectTable, showTable) {
      @Override
      public boolean condition() {
        return isclosing && showTable.getBoolean(incRow, "closed")
            || !isclosing && showTable.getBoolean(incRow, "reverted");
      }
    };
    footerAppend.action();

    // Only the line keys go to the service: transaction, product and lot.
    String tranInfo =
        MacXMLUtil.buildXmlString(selectTable, new String[] {"tranId", "proId", "lot"});

    // beId and module are read from row 1, so showTable must hold at least one row.
    final String path = "erp/closedSetting/" + "updateData/" + CawContext.getUser().getUid() + "/"
        + showTable.getLong(1, "beId") + "/" + showTable.getString(1, "module");

    final Map<String, String> queryParam = new HashMap<String, String>();
    queryParam.put("isclosing", isclosing ? "1" : "0");
    queryParam.put("tranInfo", tranInfo);

    final List<SqlTable> results = ErpQueryUtil.getWsDataListWithQueryParam(path, queryParam);
    if (results != null && results.size() > 0) {
      final SqlTable myTable = results.get(0);
      if (myTable != null && myTable.size() > 0) {

        StringBuffer mess = new StringBuffer();

        if (myTable != null && myTable.size() > 0) {
          long tranId;
          long proId;
          String lot;
          // Each result row is matched against every screen row with the same tranId. closedHeader
          // is set on all lines of that transaction. closedFooter and the noChange report apply
          // only where proId and lot also match. Both ticks are cleared on every line of a matched
          // transaction.
          for (int i = 1; i <= myTable.size(); i++) {
            tranId = myTable.getLong(i, "tranId");
            proId = myTable.getLong(i, "proId");
            lot = myTable.getString(i, "lot");
            for (int rec = 1; rec <= showTable.size(); rec++) {
              if (tranId == showTable.getLong(rec, "tranId")) {
                showTable.setBoolean(rec, "closedHeader", myTable.getInteger(i, "closedHeader") == 1);
                if (proId == showTable.getLong(rec, "proId")
                    && lot.equals(showTable.getString(rec, "lot"))) {
                  showTable.setBoolean(rec, "closedFooter", isclosing);
                  if (myTable.getInteger(i, "noChange") == 1)
                    mess.append("<br/>").append(showTable.getString(rec, "tranCode"));
                }
                showTable.setBoolean(rec, "closed", false);
                showTable.setBoolean(rec, "reverted", false);
              }
            }
          }
        }

        // The warning key ends in 2 when closing and 3 when reverting. The final text is
        // updateComplete, then ". ", then the warning, then one "<br/>"-prefixed tranCode per
        // unchanged line.
        if (mess.length() > 0)
          mess.insert(0,
              ". " + CawGlobal.getMess("ce01_core.closeWarning" + (isclosing ? "2" : "3")));
        mess.insert(0, CawGlobal.getMess("ce01_core.updateComplete"));
        MessageUtil.postHtmlMessage(mess.toString());
      } else {
        // An empty first result table is treated as a failed update.
        WebUtil.showMessage(CawGlobal.getMess("ce01_core.updateFail"));
      }
    }

    // Deduplicating by tranId means updateComStock runs once per transaction even when several of
    // its lines were ticked. This step runs whatever the service returned.
    SqlTable upComstockTable = MacSqlTableLib.selectDistinctTable(selectTable, "tranId");
    if (upComstockTable != null && upComstockTable.size() > 0) {
      StockLocal search = TrdgEJBLib.getStockEJB();
      if (search != null) {
        for (int i = 1; i <= upComstockTable.size(); i++) {
          search.updateComStock(true, showTable.getString(1, "module"),
              upComstockTable.getLong(i, "tranId"));
        }
      }
    }
    // Storing the updated table lets later getFooterNumberDecimal calls read the same rows the
    // screen now shows.
    this.showTable = showTable;
    return showTable;
  }

  /**
   * Recomputes bDesc and dDesc in place after a language switch. Rows whose module is unregistered
   * or has no mainFooter keep their current text.
   */
  public SqlTable langChanged(SqlTable showTable) {
    for (int i = 1; i <= showTable.size(); i++) {
      String module = showTable.getString(i, "module");
      Module myModule;
      if (CawGlobal.getModule(module) != null) {
        myModule = CawGlobal.getModule(module);
        String tableName = ConvertLib.toString(myModule.getParam().get("mainFooter"));
        if (!StringLib.isEmpty(tableName) && showTable.isFieldExist("i18nField")) {
          showTable.setValue(i, "bDesc",
              MacBeanUtil.getI18nValueStr(tableName, showTable, i, "bDesc"));
          showTable.setValue(i, "dDesc",
              MacBeanUtil.getI18nValueStr(tableName, showTable, i, "dDesc"));
        }
      }
    }
    return showTable;
  }
}
