/*
 * Describes where a trade document keeps its line and lot tables and fields, and uses that
 * description to prepare and check lot numbers before saving. getDefaultConf builds the
 * configuration table, called stockconf, from module parameters. The other public methods take the
 * entity, the business entity id, the module name and that table, and each reads a distinct
 * combination of its columns through selectDistinctTable. The steps share state on the entity's
 * rows: initLotnoFlag copies product flags such as useLotno and soleLotno onto line rows, and
 * later steps read them. Generation, suffix assignment and lot cost insertion then fill lotno,
 * lotnoLot, newLotno and lotNoId, partly through stored procedures.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.bean.general.entity.EntityCalcLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.ejb.checker.lotno.LotnoLib;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.entity.GenLotnoRule;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.LotnoUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * stockconf = new Table {footerTableName, proFieldName, qtyFieldName, unitFieldName, locFieldName,
 * lotnoTableName, lotnoName, lotnoQtyName, lotnoUnitName, lotnoLocName, dateFieldName, condFormula,
 * stkType, qtyType};
 */
public class TradeLotnoUtil {

  /**
   * Builds the stockconf table, with one of three results. It returns the column-only table with
   * no rows when the module is unknown or its useLotno parameter is false. It returns null when
   * the line table or lot table name is empty. Otherwise it returns one configured row, or two
   * rows when negative quantities are allowed. The rows are 1-based, so the first row written is
   * row 1.
   */
  public static SqlTable getDefaultConf(long beId, String moduleName) {
    SqlTable stockconf = new SqlTable();
    stockconf.addField(new SqlTableField("footerTableName", String.class));
    stockconf.addField(new SqlTableField("proFieldName", String.class));
    stockconf.addField(new SqlTableField("qtyFieldName", String.class));
    stockconf.addField(new SqlTableField("unitFieldName", String.class));
    stockconf.addField(new SqlTableField("locFieldName", String.class));
    stockconf.addField(new SqlTableField("lotnoTableName", String.class));
    stockconf.addField(new SqlTableField("lotnoName", String.class));
    stockconf.addField(new SqlTableField("lotnoQtyName", String.class));
    stockconf.addField(new SqlTableField("lotnoUnitName", String.class));
    stockconf.addField(new SqlTableField("lotnoLocName", String.class));
    stockconf.addField(new SqlTableField("dateTableName", String.class));
    stockconf.addField(new SqlTableField("dateFieldName", String.class));
    stockconf.addField(new SqlTableField("condFormula", String.class));
    stockconf.addField(new SqlTableField("stkType", String.class));
    stockconf.addField(new SqlTableField("qtyType", String.class));

    // These dual-unit columns give the secondary quantity and unit field names. Later steps read
    // them only when dual units are enabled for the business entity.
    stockconf.addField(new SqlTableField("dualQtyFieldName", String.class));
    stockconf.addField(new SqlTableField("dualUnitFieldName", String.class));
    stockconf.addField(new SqlTableField("lotnoDualQtyFieldName", String.class));
    stockconf.addField(new SqlTableField("lotnoDualUnitFieldName", String.class));

    // Lot handling applies only when the module has a useLotno parameter that converts to true. A
    // module without that key gets the empty-row table, not null.
    Module curModule = CawGlobal.getModule(moduleName);
    if (curModule != null && curModule.getParam().containsKey("useLotno")
        && ConvertLib.toBoolean(curModule.getParam().get("useLotno"))) {
      String footerTableName = "";
      if (curModule.getParam().containsKey("mainFooter")) {
        footerTableName = ConvertLib.toString(curModule.getParam().get("mainFooter"));
      }
      if (StringLib.isEmpty(footerTableName)) {
        return null;
      }
      String lotnoTableName = "";
      // When the module keeps lots in their own table, the rows come from the mainLotno parameter.
      // Otherwise lot data sits on the line rows themselves, so lotnoTableName equals
      // footerTableName. Several later methods branch on exactly that equality.
      if (TradeUtil.checkUseLotnoTable(beId, moduleName)) {
        if (curModule.getParam().containsKey("mainLotno")) {
          lotnoTableName = ConvertLib.toString(curModule.getParam().get("mainLotno"));
        }
      } else {
        lotnoTableName = footerTableName;
      }
      if (StringLib.isEmpty(lotnoTableName)) {
        return null;
      }

      // addRow on the empty table creates row 1, which every setValue below addresses.
      stockconf.addRow();
      stockconf.setValue(1, "dateTableName", curModule.getMainTable());
      // The document date comes from tDate on the module's main table. autoGenerateLotnoInfo reads
      // it through dateFieldName for the year, month and day segments.
      stockconf.setValue(1, "dateFieldName", "tDate");

      stockconf.setValue(1, "condFormula", "");
      stockconf.setValue(1, "footerTableName", footerTableName);
      stockconf.setValue(1, "proFieldName", "proId");
      stockconf.setValue(1, "qtyFieldName", "qty");
      stockconf.setValue(1, "unitFieldName", "unitId");
      stockconf.setValue(1, "locFieldName", "locId");
      stockconf.setValue(1, "lotnoTableName", lotnoTableName);
      stockconf.setValue(1, "lotnoName", "lotNoId");
      stockconf.setValue(1, "lotnoQtyName", "qty");
      stockconf.setValue(1, "lotnoUnitName", "unitId");
      stockconf.setValue(1, "lotnoLocName", "locId");

      stockconf.setValue(1, "dualQtyFieldName", "dualQty");
      stockconf.setValue(1, "dualUnitFieldName", "dualUnitId");
      stockconf.setValue(1, "lotnoDualQtyFieldName", "dualQty");
      stockconf.setValue(1, "lotnoDualUnitFieldName", "dualUnitId");

      // stock-out modules decrease stock, the others increase it
      String stkType = TradeUtil.isDefaultStockOutModule(moduleName) ? "dec" : "inc";
      // Row 1 always covers positive quantities. For a stock-out module it holds stkType dec and
      // qtyType positive; for any other module it holds inc and positive.
      stockconf.setValue(1, "stkType", stkType);
      stockconf.setValue(1, "qtyType", "positive");
      // When negative quantities are allowed, a second row mirrors the first with the stock
      // direction reversed. For example, a stock-out module gets row 2 with stkType inc and
      // qtyType negative, so a negative line quantity adds stock.
      if (TradeUtil.checkAllowNegativeQty(beId, moduleName)) {
        int rec = stockconf.addRow();
        // Row 2 is a copy of row 1, so only stkType and qtyType differ. A distinct selection over
        // columns other than those two therefore collapses both rows into one.
        SqlTableLib.copyRow(1, stockconf, rec, stockconf);
        stkType = TradeUtil.isDefaultStockOutModule(moduleName) ? "inc" : "dec";
        stockconf.setValue(rec, "stkType", stkType);
        stockconf.setValue(rec, "qtyType", "negative");
      }
    }
    return stockconf;
  }

  /**
   * Copies six product flags onto every line row, looked up by product id. Later checks read
   * useLotno, soleLotno, inventoryItem and the other flags from the line table. Rows whose product
   * is not returned by the query keep whatever values they already had.
   */
  public static void initLotnoFlag(SqlEntity entity, Long beId, String moduleName, SqlTable stockconf) {
    // init pro lotnoFlag
    SqlTable setting = MacSqlTableLib.selectDistinctTable(stockconf,
        new String[] {"footerTableName", "proFieldName"});
    // Distinct pairs of line table and product field mean a table configured twice, once for
    // positive and once for negative quantities, is queried only once.
    for (int rec = 1; rec <= setting.size(); rec++) {
      SqlTable footer = entity.getData(setting.getValueStr(rec, "footerTableName"));
      if (footer == null || footer.size() <= 0)
        continue;
      // The product ids of all line rows go to the getProcoInfo query as one XML list, built from
      // the configured product field under the name proId. This costs one query per line table
      // rather than one per row.
      SqlTable proInfo = StockCheckerUtil.excuteQuery("getProcoInfo", beId+"",
          MacXMLUtil.buildXmlString(footer, new String[] {setting.getValueStr(rec, "proFieldName")},
              new String[] {"proId"}));
      if (proInfo == null || proInfo.size() <= 0)
        continue;
      // The static index maps each proId to its row in proInfo once action() has run. seek then
      // returns that row number, or a value of zero or less when the product is absent.
      TableStaticIndexAdapter proStaticIndex = new TableStaticIndexAdapter(proInfo) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "proId");
        }
      };
      proStaticIndex.action();
      // Each flag column is added only if it is missing. A repeat call, or a table that already
      // carries the columns, keeps its existing schema.
      if (!footer.isFieldExist("useLotno"))
        footer.addField(new SqlTableField("useLotno", Boolean.class));
      if (!footer.isFieldExist("autoAssign"))
        footer.addField(new SqlTableField("autoAssign", Boolean.class));
      if (!footer.isFieldExist("soleLotno"))
        footer.addField(new SqlTableField("soleLotno", Boolean.class));
      if (!footer.isFieldExist("inventoryItem"))
        footer.addField(new SqlTableField("inventoryItem", Boolean.class));
      if(!footer.isFieldExist("expDay")) 
        footer.addField(new SqlTableField("expDay", Integer.class));
      if (!footer.isFieldExist("expDayUnit"))
        footer.addField(new SqlTableField("expDayUnit", String.class));
      
      // The lookup key is read from the configured product field of the line row, which need not
      // be named proId.
      for (int index = 1; index <= footer.size(); index++) {
        int row = proStaticIndex.seek(footer.getValueStr(index, setting.getValueStr(rec, "proFieldName")));
        if (row > 0) {
          footer.setValue(index, "useLotno", proInfo.getValue(row, "useLotno"));
          footer.setValue(index, "autoAssign", proInfo.getValue(row, "autoAssign"));
          footer.setValue(index, "soleLotno", proInfo.getValue(row, "soleLotno"));
          footer.setValue(index, "inventoryItem", proInfo.getValue(row, "inventoryItem"));
          footer.setValue(index, "expDay", proInfo.getValue(row, "expDay"));
          footer.setValue(index, "expDayUnit", proInfo.getValue(row, "expDayUnit"));
        }
      }
    }
  }

  /**
   * Fills the readable lot columns, such as lot number, suffix, expiry and attributes, from the
   * lotcost table for rows that hold only a lot id. The method acts on a lot table only when it
   * has the id field and no lotno column. Once the columns exist, a repeat call leaves the table
   * alone.
   */
  public static void restoreLotnoInfo(SqlEntity entity, Long beId, String moduleName, SqlTable stockconf) {
    // restore lot info fields from lotcost
    SqlTable setting = MacSqlTableLib.selectDistinctTable(stockconf,
        new String[] {"lotnoTableName", "lotnoName"});
    for (int rec : setting) {
      SqlTable lotTable = entity.getData(setting.getValueStr(rec, "lotnoTableName"));
      if (lotTable == null || lotTable.size() <= 0)
        continue;
      String lotnoName = setting.getValueStr(rec, "lotnoName");
      // addLotnoInfoFields adds its columns without checking them first. This guard on the lotno
      // column is what keeps it from running on a table that already has them.
      if (lotTable.isFieldExist(lotnoName) && !lotTable.isFieldExist("lotno")) {
        addLotnoInfoFields(lotTable);
        restoreLotnoInfoFields(beId, lotTable, lotnoName);
      }
    }
  }

  /**
   * Adds lotno, lotnoLot and lotnoExpDate, then four typed attribute columns for each index from 1
   * to numLotnoAttr. For index 1 these are lotnoTextAttr1 (String), lotnoDateAttr1 (Date),
   * lotnoNumAttr1 (Double) and lotnoLookupAttr1 (Long).
   */
  private static void addLotnoInfoFields(SqlTable lotno) {
    lotno.addField(new SqlTableField("lotno", String.class));
    lotno.addField(new SqlTableField("lotnoLot", String.class));
    lotno.addField(new SqlTableField("lotnoExpDate", Date.class));
    for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
      lotno.addField(new SqlTableField("lotnoTextAttr" + i, String.class));
      lotno.addField(new SqlTableField("lotnoDateAttr" + i, Date.class));
      lotno.addField(new SqlTableField("lotnoNumAttr" + i, Double.class));
      lotno.addField(new SqlTableField("lotnoLookupAttr" + i, Long.class));
    }
  }

  /**
   * Loads lotcost rows for every real lot id in the table with one query, then copies each lotcost
   * row into every lot row that uses it. Zero ids and the two default lot ids are skipped. If no
   * row has a real id, no query runs.
   */
  public static void restoreLotnoInfoFields(long beId, SqlTable lotno, String lotnoName) {
    String ids = "";
    // The map groups row numbers by lot id. Example: rows 1 and 3 with id 501 and row 2 with id
    // 502 give {501:[1,3], 502:[2]}. The id list becomes "501,502,501"; the repeat is appended
    // again, and the IN clause simply matches it once.
    Map<Long, List<Integer>> lotMap = new HashMap<Long, List<Integer>>();
    for (int rec : lotno) {
      long lotNoId = lotno.getLong(rec, lotnoName);
      if (lotNoId != 0 && lotNoId != TradeUtil.getdefaProLotno(beId) && lotNoId != TradeUtil.getdefaNonLotno(beId)) {
        if (!StringLib.isEmpty(ids))
          ids += ",";
        ids += lotNoId;
        List<Integer> recList = ListLib.newList();
        if (lotMap.containsKey(lotNoId))
          recList = lotMap.get(lotNoId);
        recList.add(rec);
        lotMap.put(lotNoId, recList);
      }
    }
    if(!StringLib.isEmpty(ids)) {
      // The IN list holds only long values joined by commas, so no quoting is needed.
      SqlTable lotcost = CawDs.getSqlResult(" select * from lotcost where id in (" + ids + ")");
      if (lotcost != null && lotcost.size() > 0) {
        for (int rec : lotcost) {
          long lotNoId = lotcost.getLong(rec, "id");
          if (lotMap.containsKey(lotNoId)) {
            List<Integer> recList = lotMap.get(lotNoId);
            for (int index : recList) {
              // assignedLotnoFieldValue copies the lotcost row's values into the lot row's lot
              // columns. Each lotcost row is applied to all rows mapped to its id.
              LotnoUtil.assignedLotnoFieldValue(lotno, index, lotcost, rec);
            }
          }
        }
      }
    }
  }

  /**
   * check user assigned lotno validity
   */
  public static CheckMsg chkAssignedLotno(SqlEntity entity, Long beId, String moduleName,
      SqlTable stockconf) {
    // Returns null when every lot-tracked row has a lot. Otherwise it returns one REQUIRED_FIELD
    // message with a locator for each row that has neither a lot id nor a newLotno mark. As a side
    // effect, rows whose product is not lot-tracked, or any row when the business entity has lots
    // off, are set to the default product lot id.
    CheckMsg msg = null;
    SqlTable setting = MacSqlTableLib.selectDistinctTable(stockconf,
        new String[] {"footerTableName", "lotnoTableName", "lotnoName"});
    if (setting == null || setting.size() <= 0)
      return msg;

    for (int rec : setting) {
      String footerTableName = setting.getString(rec, "footerTableName");
      String lotnoTableName = setting.getString(rec, "lotnoTableName");
      String lotnoFieldName = setting.getString(rec, "lotnoName");
      // With the same-table layout, each line row is checked directly against its own useLotno
      // flag, which initLotnoFlag set.
      if (footerTableName.equals(lotnoTableName)) {
        SqlTable footerTable = entity.getData(footerTableName);
        for (int i : footerTable) {
          // A nonzero newLotno marks a lot that will be created later, so a row with no id yet
          // still passes when that mark is set.
          int newLotno = footerTable.getInteger(i, "newLotno");
          boolean useLotno = footerTable.getBoolean(i, "useLotno");
          long lotnoId = footerTable.getLong(i, lotnoFieldName);
          if (useLotno && TradeUtil.getUseLotno(beId)) { // useLotno
            if (lotnoId != 0 || newLotno != 0) 
              continue;
            if (msg == null)
              msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");
            MsgLocator locator = new MsgLocator(lotnoTableName + "." + "lotno" + "." + i);
            locator.setTableName(lotnoTableName);
            locator.setColName(lotnoFieldName);
            locator.setRow(i);
            msg.getLocators().add(locator);
          } else {
            // This branch writes the default id even over an id the user chose, whenever the
            // product or the business entity does not use lots.
            footerTable.setValue(i, lotnoFieldName, TradeUtil.getdefaProLotno(beId));
          }
        }
      } else {
        // With separate tables, each lot row finds its line's useLotno flag through the shared
        // footerKey value.
        SqlTable footerTable = entity.getData(footerTableName);
        SqlTable lotnoTable = entity.getData(lotnoTableName);
        // If two line rows share a footerKey, the later row's flag wins. Lot rows whose footerKey
        // matches no line row are neither reported nor defaulted.
        Map<String, Boolean> keyMap = new HashMap<String, Boolean>();
        for (int i : footerTable) {
          String footerKey = footerTable.getValueStr(i, "footerKey");
          boolean useLotno = footerTable.getBoolean(i, "useLotno");
          keyMap.put(footerKey, useLotno);
        }
        for (int i : lotnoTable) {
          int newLotno = lotnoTable.getInteger(i, "newLotno");
          long lotnoId = lotnoTable.getLong(i, lotnoFieldName);
          String footerKey = lotnoTable.getValueStr(i, "footerKey");
          if (keyMap.containsKey(footerKey)) {
            boolean useLotno = keyMap.get(footerKey);
            if (useLotno && TradeUtil.getUseLotno(beId)) { // useLotno
              if (lotnoId != 0 || newLotno != 0) 
                continue;
              if (msg == null)
                msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");
              MsgLocator locator = new MsgLocator(lotnoTableName + "." + "lotno" + "." + i);
              locator.setTableName(lotnoTableName);
              locator.setColName(lotnoFieldName);
              locator.setRow(i);
              msg.getLocators().add(locator);
            } else {
              lotnoTable.setValue(i, lotnoFieldName, TradeUtil.getdefaProLotno(beId));
            }
          }
        }
      }
    }
    return msg;
  }


  /**
   * set autoAssigned lotno
   */
  public static CheckMsg autoAssignedLotno(SqlEntity entity, Long beId, String moduleName,
      SqlTable stockconf) {
    // Delegates to the full overload with isShopServer set to false.
    return autoAssignedLotno(false, entity, beId, moduleName, stockconf);
  }

  /**
   * All of the assignment logic lives in LotnoLib; this method only forwards the arguments.
   */
  public static CheckMsg autoAssignedLotno(boolean isShopServer, SqlEntity entity, Long beId,
      String moduleName, SqlTable stockconf) {
    return LotnoLib.autoAssignedLotno(isShopServer, entity, beId, moduleName, stockconf);
  }

  /** Removes lot rows without a lot id and resets the lot ids of new lots on unsaved documents. */
  public static void clearLotnoId(SqlEntity entity, Long beId, String moduleName, SqlTable stockconf) {
    // Runs only when the business entity uses lots, and has two phases. The first deletes lot rows
    // in separate lot tables. The second resets newly assigned lot ids, but only while the
    // document's main row has no positive id.
    if (!TradeUtil.getUseLotno(beId))
      return;
    SqlTable lotSetting = MacSqlTableLib.selectDistinctTable(stockconf, new String[] {"footerTableName",
        "lotnoTableName", "lotnoName"});
    for (int rec : lotSetting) {
      String footerTableName = lotSetting.getValueStr(rec, "footerTableName");
      String lotnoTableName = lotSetting.getValueStr(rec, "lotnoTableName");
      String lotnoField = lotSetting.getString(rec, "lotnoName");
      SqlTable footerTable = entity.getData(footerTableName);
      SqlTable lotnoTable = entity.getData(lotnoTableName);
      // The deletion runs once per line row, each time limited to lot rows carrying that row's
      // footerKey.
      for (int index : footerTable) {
        String footerKey = footerTable.getValueStr(index, "footerKey");
        // Deletion needs a skipInsertLotCost column with a false value on the line row. A table
        // without the column deletes nothing. The same-table layout is excluded, because deleting
        // there would remove the line rows themselves.
        if (footerTable.isFieldExist("skipInsertLotCost")
            && !footerTable.getBoolean(index, "skipInsertLotCost")
            && !footerTableName.equals(lotnoTableName)) {
          // The adapter visits lotnoTable rows and removes each one for which condition() returns
          // true, reading the visited row through srcRow.
          ITableDelete delete = new TableDeleteAdapter(lotnoTable) {
            @Override
            public boolean condition() {
              return (lotnoTable.getLong(srcRow, lotnoField) == 0
                  && lotnoTable.getValueStr(srcRow, "footerKey").equals(footerKey));
            }
          };
          delete.action();
        }
      }
    }
    SqlTable mainTable = entity.getMainData();
    // A main id above zero means the document is already stored, so its new lot ids are kept.
    if (mainTable.getLong(1, "id") > 0)
      return;
    SqlTable setting = MacSqlTableLib.selectDistinctTable(stockconf, new String[] {"lotnoTableName"});
    for (int i = 1; i <= setting.size(); i++) {
      String lotnoTableName = setting.getString(i, "lotnoTableName");
      SqlTable myLotnoTable = entity.getData(lotnoTableName);
      if (myLotnoTable == null || myLotnoTable.size() <= 0)
        continue;
      for (int rec = 1; rec <= myLotnoTable.size(); rec++) {
        // The default product lot id is compared as a string, because lotNoId is read with
        // getValueStr. Only rows with newLotno equal to 1 are reset to 0L.
        if (myLotnoTable.getInteger(rec, "newLotno") == 1
            && !myLotnoTable.getValueStr(rec, "lotNoId").equals(TradeUtil.getdefaProLotno(beId) + ""))
          myLotnoTable.setValue(rec, "lotNoId", 0L);
      }
    }
  }
  
  /** Rejects stocking in exact-cost lots that belong to another transaction. */
  @SuppressWarnings("unchecked")
  @Deprecated
  public static CheckMsg checkExactCostStkIn(SqlEntity entity, Long beId, String moduleName,
      SqlTable stockconf) {
    // Applies only to stock-increasing configuration rows and skips the move and k modules. For
    // products whose stock method is exact, it looks up every real lot id and reports the row if
    // that lotcost record was created by another module or another document. All such rows share
    // one FAILED_SAVE message.
    CheckMsg msg = null;
    if (!TradeUtil.getUseLotno(beId))
      return msg;
    if(MacUtil.isIn(moduleName, new String[] { "move", "k" })) return msg;
    
    SqlTable setting = MacSqlTableLib.selectDistinctTable(stockconf,
        new String[] {"lotnoTableName", "proFieldName", "lotnoName", "stkType"});
    for (int rec = 1; rec <= setting.size(); rec++) {
      String lotnoTableName = setting.getString(rec, "lotnoTableName");
      String proField = setting.getString(rec, "proFieldName");
      String lotnoField = setting.getString(rec, "lotnoName");
      String stkType = setting.getString(rec, "stkType");
      // Rows with stkType dec are skipped, so quantities leaving stock are never checked here.
      if (stkType.equals("inc")) {
        SqlTable lotnoTable = entity.getData(lotnoTableName);
        if (lotnoTable == null || lotnoTable.size() <= 0)
          continue;
        SqlTable proInfo = StockCheckerUtil.excuteQuery("getProcoInfo", beId+"",
            MacXMLUtil.buildXmlString(lotnoTable, new String[] {proField}, new String[] {"proId"}));
        if (proInfo == null || proInfo.size() <= 0)
          continue;
        TableStaticIndexAdapter proStaticIndex = new TableStaticIndexAdapter(proInfo) {
          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "proId");
          }
        };
        proStaticIndex.action();
        for (int i = 1; i <= lotnoTable.size(); i++) {
          int row = proStaticIndex.seek(lotnoTable.getValueStr(i, proField));
          if (row > 0 && proInfo.getValueStr(row, "stkMth").equals("exact")) {
            long lotNoId = lotnoTable.getLong(i, lotnoField);
            if (lotNoId != TradeUtil.getdefaNonLotno(beId) && lotNoId != TradeUtil.getdefaProLotno(beId)
                && lotNoId != 0) { // 精確法
              // This issues one query per qualifying lot row. The id is a long, so the
              // concatenated SQL holds only digits.
              SqlTable lotcost = CawDs
                  .getSqlResult("select * from lotcost where id = " + lotNoId);
              // A lot belongs to this document only when its tranType equals the module name and
              // its tranId equals the main row's id. An unsaved document with id 0 therefore fails
              // against any existing exact-cost lot.
              if (lotcost != null && lotcost.size() > 0
                  && (!moduleName.equals(lotcost.getValueStr(1, "tranType"))
                      || entity.getMainData().getLong(1, "id") != lotcost.getLong(1, "tranId"))) {
                if (msg == null) {
                  msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                  msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.exactCostReStkIn"));
                }
                MsgLocator locator = new MsgLocator(lotnoTableName, proField);
                locator.setRow(i);
                msg.getLocators().add(locator);
              }
            }
          }
        }
      }
    }
    return msg;
  }

  /**
   * set lotno per auto generate rule
   */
  public static CheckMsg autoGenerateLotnoInfo(SqlEntity entity, Long beId, String moduleName,
      SqlTable stockconf) {
    // Returns early with null when the business entity has lots off. If the autoGenLotno attribute
    // is off, the work passes to setLotnoLot, which only assigns suffixes. Otherwise it builds lot
    // numbers from the configured format rules for rows that lack one, then calls updateLotnoTable
    // for each configuration row to add serial numbers, suffixes and duplicate checks. The first
    // failing message is returned at once.
    CheckMsg msg = null;
    if (!TradeUtil.getUseLotno(beId))
      return msg;
    if (TradeUtil.checkUseLotnoAttr(beId, "autoGenLotno")) {
      // This makes sure the two dual quantity columns read by the distinct selection below exist
      // on stockconf.
      stockconf.addField(new SqlTableField("dualQtyFieldName", String.class));
      stockconf.addField(new SqlTableField("lotnoDualQtyFieldName", String.class));

      // The cache of product entities is shared by every configuration row and line row in this
      // call. Each product is therefore loaded at most once, and only when a rule actually needs
      // it.
      Map<Long, SqlEntity> proEntitys = new HashMap<Long, SqlEntity>();

      SqlTable setting = MacSqlTableLib.selectDistinctTable(stockconf,
          new String[] {"footerTableName", "proFieldName", "qtyFieldName", "dualQtyFieldName",
              "lotnoTableName",
          "lotnoQtyName", "lotnoDualQtyFieldName", "dateFieldName"});
      for (int rec = 1; rec <= setting.size(); rec++) {
        String footerTableName = setting.getString(rec, "footerTableName");
        String proFieldName = setting.getString(rec, "proFieldName");
        String qtyFieldName = setting.getString(rec, "qtyFieldName");
        String dualQtyFieldName = setting.getString(rec, "dualQtyFieldName");
        String lotnoTableName = setting.getString(rec, "lotnoTableName");
        String lotnoQtyName = setting.getString(rec, "lotnoQtyName");
        String lotnoDualQtyName = setting.getString(rec, "lotnoDualQtyFieldName");
        String dateName = setting.getString(rec, "dateFieldName");
        SqlTable footer = entity.getData(footerTableName);
        if (footer == null || footer.size() == 0)
          continue;
        // The date field comes from the configuration row and is cast to Date. The year, month and
        // day segments depend on that value.
        SqlTable mainTable = entity.getMainData();
        Date tdate = (Date) mainTable.getValue(1, dateName);
        // mainltnformat supplies the default format in its first row. ltnformat holds the
        // conditional rules, which are tried in table order.
        SqlTable mainltnformat = TradeUtil.getMainLotnoConfTable(beId);
        SqlTable ltnformat = TradeUtil.getGenLotnoRuleTable(beId);
        boolean noFooterFormat = true;
        if (ltnformat != null && ltnformat.size() > 0)
          noFooterFormat = false;

        SqlTable lotnoTable = entity.getData(lotnoTableName);
        // The lot table is named explicitly because updateLotnoTable and checkDupLotno build their
        // error locators from getName().
        lotnoTable.setName(lotnoTableName);
        if (!lotnoTable.isFieldExist("soleLotno"))
          lotnoTable.addField(new SqlTableField("soleLotno", Boolean.class));
        if (!lotnoTable.isFieldExist("prefix"))
          lotnoTable.addField(new SqlTableField("prefix", String.class));
        if (!lotnoTable.isFieldExist("serialWidth"))
          lotnoTable.addField(new SqlTableField("serialWidth", Integer.class));
        if (!lotnoTable.isFieldExist("sysAssign"))
          lotnoTable.addField(new SqlTableField("sysAssign", Boolean.class));
        if (!lotnoTable.isFieldExist("useLotno"))
          lotnoTable.addField(new SqlTableField("useLotno", Boolean.class));
        // initLotnoField adds any missing lot columns (lotNoId, lotno, lotnoLot, expDate and the
        // attributes), so the reads below do not fail on a line table used as a lot table.
        initLotnoField(lotnoTable);

        ITableStaticIndex footerIndex = new TableStaticIndexAdapter(footer) {

          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "footerKey");
          }
        };
        footerIndex.action();
        // Lot rows without a matching line row get useLotno false, and updateLotnoTable skips rows
        // with that flag. Every row starts with sysAssign false, an empty prefix and width 0, so
        // only rows generated below take part in serial numbering.
        for (int ltIndex = 1; ltIndex <= lotnoTable.size(); ltIndex++) {
          int i = footerIndex.seek(lotnoTable.getValueStr(ltIndex, "footerKey"));
          if (i <= 0) {
            lotnoTable.setValue(ltIndex, "soleLotno", false);
            lotnoTable.setValue(ltIndex, "useLotno", false);
          } else {
            lotnoTable.setValue(ltIndex, "soleLotno", footer.getBoolean(i, "soleLotno"));
            lotnoTable.setValue(ltIndex, "useLotno", footer.getBoolean(i, "useLotno"));
          }
          lotnoTable.setValue(ltIndex, "sysAssign", false);
          lotnoTable.setValue(ltIndex, "prefix", "");
          lotnoTable.setValue(ltIndex, "serialWidth", 0);
        }
        for (int index = 1; index <= footer.size(); index++) {
          // A zero primary quantity still counts as non-zero when dual units are on and the dual
          // quantity is set. For example, qty 0 with dualQty 5 is processed.
          boolean isQtyZero = footer.getDouble(index, qtyFieldName) == 0;
          if(isQtyZero && TradeUtil.isDualUnitEnabled(beId) && !StringLib.isEmpty(dualQtyFieldName)) {
            isQtyZero = footer.getDouble(index, dualQtyFieldName) == 0;
          }
          if (isQtyZero) continue; // if qty = 0, ignore it
          // Generation continues only when the line table has no skipInsertLotCost column or the
          // row's value is true. The same rule decides which lot rows insertLotCost turns into
          // lotcost records.
          if (footer.isFieldExist("skipInsertLotCost") && !footer.getBoolean(index, "skipInsertLotCost")) continue;

          String footerKey = footer.getValueStr(index, "footerKey");
          boolean useLotno = footer.getBoolean(index, "useLotno");
          boolean inventoryItem = footer.getBoolean(index, "inventoryItem");
          // Only lot-tracked inventory items receive a generated lot number.
          if (!useLotno || !inventoryItem)
            continue;
          // Lot rows are tied to the current line row by footerKey. In the same-table layout, a
          // row matches itself.
          for (int rowIndex = 1; rowIndex <= lotnoTable.size(); rowIndex++) {
            if (!lotnoTable.getValueStr(rowIndex, "footerKey").equals(footerKey)) continue;

            // if lotno is exists, ignore it
            if(StringLib.isEmpty(lotnoTable.getValueStr(rowIndex, "lotno")) && lotnoTable.getLong(rowIndex, "lotNoId") == 0) {
              // A missing default format stops the whole step at once. The HTML message embeds a
              // link that opens the lot configuration with the beId parameter.
              if(mainltnformat == null || mainltnformat.getValueStr(1, "defaultFormat").isEmpty()) {
                msg = CheckMsgLib.createMsg(TrdgError.LOTNOFORMAT_NULL, "");
                msg.setHtmlMessage(true);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("beId", beId);
                // The JSON parameter's double quotes become single quotes so that it fits inside
                // the double-quoted onclick attribute.
                String message =  CawGlobal.getMess("ce01_core.confNotSet").replace("%module%",
                    "<a onclick=\"top.myApp.openFrame('lotnoConf',"
                        + JSONObject.toJSONString(params).replace("\"", "'") + ")\">"
                        + "[" + CawGlobal.getMess("ce01_trdg.lotnoFormatting") + "]</a>");
                msg.setInfo_desc(message);
                return msg;
              }

              // Expiry falls back to the maximum date. lotnoExpDate takes precedence over expDate
              // whenever it holds a value.
              Date expDate = DateLib.getMaxDate();
              if (lotnoTable.isFieldExist("lotnoExpDate") && lotnoTable.getValue(rowIndex, "lotnoExpDate") != null) {
                expDate = (Date) lotnoTable.getValue(rowIndex, "lotnoExpDate");
              } else if (lotnoTable.isFieldExist("expDate") && lotnoTable.getValue(rowIndex, "expDate") != null) {
                expDate = (Date) lotnoTable.getValue(rowIndex, "expDate");
              }

              SqlEntity proEntity = proEntitys.get(footer.getLong(index, proFieldName)); // 避免無限次查詢 pro entity
              String format = "";
              if (!noFooterFormat) {
                // The first active rule with a non-empty condition that passes for the product
                // entity wins, as long as its settings are not empty. A passing rule with empty
                // settings moves the search on to the next rule.
                for (int formatIndex = 1; formatIndex <= ltnformat.size(); formatIndex++) {
                  if (ltnformat.getBoolean(formatIndex, "inactive"))
                    continue;
                  String condRule = ltnformat.getValueStr(formatIndex, "condRule");
                  if (StringLib.isEmpty(condRule))
                    continue;
                  if (proEntity == null) {
                    proEntity = getLotnoProEntity(footer.getLong(index, proFieldName));
                    proEntitys.put(footer.getLong(index, proFieldName),proEntity);
                  }
                  // The condition is stored as JSON and turned into a filter group, which is then
                  // evaluated against the product entity.
                  FilterGroupDto dto = MacJSONUtil.jsonToObject(condRule, FilterGroupDto.class);
                  if (EntityCalcLib.isConditionPass(proEntity, dto)) {
                    if (StringLib.isEmpty(ltnformat.getValueStr(formatIndex, "settings")))
                      continue;
                    format = ltnformat.getValueStr(formatIndex, "settings");
                    break;
                  }
                }
              }
              // Without a matching conditional rule, the business entity's default format applies.
              if (StringLib.isEmpty(format))
                format = mainltnformat.getValueStr(1, "defaultFormat");
              if (StringLib.isEmpty(format)) {
                return CheckMsgLib.createMsg(TrdgError.LOTNOFORMAT_NULL, "");
              }

              // The format is a JSON array of rules. Each rule contributes one segment, appended
              // in array order.
              List<GenLotnoRule> rules = JSON.parseArray(format, GenLotnoRule.class);
              String lotno = "";
              // All three date segments come from one yyyyMMdd string. The year is characters 0 to
              // 3, the month 4 to 5 and the day 6 to 7.
              String tDateStr = DateLib.formatDate(tdate, "yyyyMMdd");
              for (GenLotnoRule rule : rules) {
                String value = "";
                int width = rule.getLength();
                String fillupStr = rule.getReplenish();
                switch (rule.getType()) {
                  case "tranNo":
                    value = mainTable.getValueStr(1, "code");
                    break;
                  case "year":
                    value = tDateStr.substring(0, 4);
                    break;
                  case "month":
                    value = tDateStr.substring(4, 6);
                    break;
                  case "day":
                    value = tDateStr.substring(6);
                    break;
                  case "serialNo":
                    // A serialNo rule adds no text here. It records the text built so far as the
                    // prefix, together with the serial width; everything appended afterwards
                    // becomes the suffix. Example: "AB", then serialNo of width 4, then "X" gives
                    // lotno "ABX" with prefix "AB". updateLotnoTable later turns serial 8 into
                    // "AB0008X".
                    lotnoTable.setValue(rowIndex, "prefix", lotno);
                    lotnoTable.setValue(rowIndex, "serialWidth", width);
                    break;
                  case "string":
                    value = rule.getRuleStr();
                    break;
                  case "entityField":
                    if (proEntity == null) {
                      proEntity = getLotnoProEntity(footer.getLong(index, proFieldName));
                      proEntitys.put(footer.getLong(index, proFieldName),proEntity);
                    }
                    String eField = rule.getRuleStr();
                    Object myVal = EntityCalcLib.getValue(proEntity, eField, Object.class);
                    // A product field with no value contributes an empty segment rather than text
                    // such as "null".
                    if (myVal == null) { value = ""; break;}
                    value = String.valueOf(myVal);
                    break;
                  case "docType":
                    value = moduleName.toUpperCase();
                    break;
                  case "be":
                    // The be segment looks up the business entity id in the dept lookup and uses
                    // its code.
                    value = StLookupLib.getDto("dept", beId).getCode();
                    break;
                  case "dept":
                    value = StLookupLib.getDto("dept", mainTable.getLong(1, "cnDeptId")).getCode();
                    break;
                  case "expDate":
                    value = DateLib.formatDate(expDate, "yyyyMMdd");
                    break;
                  case "textAttr1":
                    value = lotnoTable.getValueStr(rowIndex, "lotnoTextAttr1");
                    break;
                  case "textAttr2":
                    value = lotnoTable.getValueStr(rowIndex, "lotnoTextAttr2");
                    break;
                  case "textAttr3":
                    value = lotnoTable.getValueStr(rowIndex, "lotnoTextAttr3");
                    break;
                  case "textAttr4":
                    value = lotnoTable.getValueStr(rowIndex, "lotnoTextAttr4");
                    break;
                  // A date attribute is formatted as yyyyMMdd, the same pattern the document date
                  // uses.
                  case "dateAttr1":
                    value = DateLib.formatDate((Date) lotnoTable.getValue(rowIndex, "lotnoDateAttr1"), "yyyyMMdd");
                    break;
                  case "dateAttr2":
                    value = DateLib.formatDate((Date) lotnoTable.getValue(rowIndex, "lotnoDateAttr2"), "yyyyMMdd");
                    break;
                  case "dateAttr3":
                    value = DateLib.formatDate((Date) lotnoTable.getValue(rowIndex, "lotnoDateAttr3"), "yyyyMMdd");
                    break;
                  case "dateAttr4":
                    value = DateLib.formatDate((Date) lotnoTable.getValue(rowIndex, "lotnoDateAttr4"), "yyyyMMdd");
                    break;
                }
                value = ConvertLib.toString(value);
                // A serial rule skips padding and case, because its text is inserted later by
                // updateLotnoTable.
                if ("serialNo".equals(rule.getType()))
                  continue;

                // Only the first character of the fill string is used. For example, "0-" becomes
                // "0".
                if (!StringLib.isEmpty(fillupStr) && fillupStr.length() > 1)
                  fillupStr = fillupStr.substring(0, 1);
                // An uperLower value of 1 upper-cases both the value and the fill character, and
                // -1 lower-cases both. Any other value leaves them unchanged.
                if (rule.getUperLower() == 1) {
                  fillupStr = fillupStr.toUpperCase();
                  value = value.toUpperCase();
                } else if (rule.getUperLower() == -1) {
                  fillupStr = fillupStr.toLowerCase();
                  value = value.toLowerCase();
                }

                // Each segment is fitted to the rule's length with the fill character and the
                // direction value before being appended.
                lotno += TradeUtil.fillupGenStr(value, rule.getLength(), fillupStr, rule.getItcDir());
              }
              // sysAssign marks the number as generated. Together with a non-empty prefix, it
              // makes updateLotnoTable request a serial number for the row.
              if (!StringLib.isEmpty(lotno)) {
                lotnoTable.setValue(rowIndex, "lotno", lotno);
                lotnoTable.setValue(rowIndex, "sysAssign", true);
              }
            }
          }
        }
        // Runs once per configuration row, after every line row has been processed. A failure
        // returns at once; a passing message is replaced by the next row's result.
        msg = updateLotnoTable(beId, mainTable.getLong(1, "id"),
            mainTable.getValueStr(1, "code"), proFieldName, lotnoTable, moduleName, lotnoQtyName,
            lotnoDualQtyName);
        if (msg != null && !msg.isPass())
          return msg;
      }
    } else {
      return setLotnoLot(entity, beId, moduleName, stockconf);
    }
    return msg;
  }

  /**
   * Finishes lot numbers in the lot table and sets suffixes. Generated rows with a prefix get a
   * serial number from getlotno_serial. Other rows get a suffix from get_lotno_lot, unless
   * chk_olotno finds the lot already exists. Rows that repeat a sole lot within the document are
   * reported as INPUT_INVALID. Only when there are none does the method return the result of
   * checkDupLotno.
   */
  public static CheckMsg updateLotnoTable(Long beId, Long tranId, String mserial, String proField,
      SqlTable lotnoTable, String moduleName, String lotnoQtyName, String lotnoDualQtyName) {
    CheckMsg msg = null;
    boolean isDupl = false;
    // serialList holds the last serial number issued for each product. lotnolot holds the last
    // suffix for each product and lot number pair. Both exist only for this call.
    HashMap<Long, Integer> serialList = new HashMap<Long, Integer>();
    HashMap<String, String> lotnolot = new HashMap<String, String>();
    boolean sysSoleLotno = TradeUtil.checkSoleLotno(beId);
    List<Integer> dupIndex = new ArrayList<>();
    // assignedLotnoLot marks rows that already received a suffix, so a later pass over the same
    // table skips them.
    lotnoTable.addField(new SqlTableField("assignedLotnoLot", Boolean.class));
    for (int rec = 1; rec <= lotnoTable.size(); rec++) {
      // withLot is true for an existing lot (newLotno 0) or a row that already has a suffix. An
      // existing lot id combined with withLot needs no further work.
      boolean withLot = lotnoTable.getInteger(rec, "newLotno") == 0
          || !StringLib.isEmpty(lotnoTable.getValueStr(rec, "lotnoLot"));
      boolean assignedLotnoLot = lotnoTable.getBoolean(rec, "assignedLotnoLot");
      boolean isQtyZero = lotnoTable.getDouble(rec, lotnoQtyName) == 0;
      if (isQtyZero && TradeUtil.isDualUnitEnabled(beId) && !StringLib.isEmpty(lotnoDualQtyName)) {
        isQtyZero = lotnoTable.getDouble(rec, lotnoDualQtyName) == 0;
      }
      if (assignedLotnoLot || isQtyZero || !lotnoTable.getBoolean(rec, "useLotno")
          || (lotnoTable.getLong(rec, "lotNoId") > 0 && withLot))
        continue;

      long proId = lotnoTable.getLong(rec, proField);
      String lotno = ConvertLib.toString(lotnoTable.getValue(rec, "lotno"));
      String lotnoLot = ConvertLib.toString(lotnoTable.getValue(rec, "lotnoLot"));
      String prefix = ConvertLib.toString(lotnoTable.getValue(rec, "prefix"));
      int width = lotnoTable.getInteger(rec, "serialWidth");
      // The suffix is whatever follows the prefix. With an empty prefix, the whole lot number
      // counts as suffix.
      String suffix = lotno.substring(prefix.length(), lotno.length());
      boolean sysAssign = lotnoTable.getBoolean(rec, "sysAssign");
      boolean soleLotno = lotnoTable.getBoolean(rec, "soleLotno");
      long lotnoId = lotnoTable.getLong(rec, "lotNoId");

      // The other rows of the same product go to the procedures as XML, so the numbers used
      // elsewhere in this document are considered too.
      SqlTable tempLotnoTable = lotnoTable.genEmptyTable();
      for (int i = 1; i <= lotnoTable.size(); i++) {
        if (lotnoTable.getLong(i, proField) == proId && i != rec) {
          tempLotnoTable.addRow();
          tempLotnoTable.setValue(tempLotnoTable.size(), proField, proId);
          tempLotnoTable.setValue(tempLotnoTable.size(), "lotno", lotnoTable.getValue(i, "lotno"));
          tempLotnoTable.setValue(tempLotnoTable.size(), "lotnoLot", lotnoTable.getValue(i, "lotnoLot"));
        }
      }
      String lotnoList = MacXMLUtil.buildXmlString(tempLotnoTable, new String[] {proField, "lotno", "lotnoLot"});
      if (lotnoList == null)
        lotnoList = "";
      if (sysAssign && !prefix.equals("")) {
        // The first generated row of a product asks the database for the current serial, adds 1
        // and pads it with zeros. Later rows of that product count up from the cache without a
        // query. Example: a result of 7 with width 4, prefix "AB" and suffix "X" gives "AB0008X",
        // then "AB0009X".
        if (serialList.get(proId) == null) {
          String sql = "call getlotno_serial(" + beId + ", '" + moduleName + "', '" + mserial.replace("'", "''")
              + "', " + proId + ", '" + prefix.replace("'", "''") + "', '" + suffix.replace("'", "''") + "', "
              + width + ", '" + escapeSqlLiteral(lotnoList) + "')";
          SqlTable result = CawDs.getSqlResult(sql);
          if (result != null && result.size() > 0) {
            int num = (int) result.getValueNum(1, "num") + 1;
            lotnoTable.setValue(rec, "lotno",
                prefix + StringLib.padl(Integer.toString(num), width, '0') + suffix);
            serialList.put(proId, num);
          }
        } else {
          int num = serialList.get(proId);
          serialList.replace(proId, num, num + 1);
          lotnoTable.setValue(rec, "lotno", prefix + StringLib.padl(Integer.toString(num + 1), width, '0') + suffix);
        }
        // Serial-numbered rows take the configured lotFormat attribute as their suffix.
        lotnoTable.setValue(rec, "lotnoLot", TradeUtil.getLotnoAttr(beId, "lotFormat"));
      } else {
        // When chk_olotno returns any row, the lot already exists and this row keeps its values.
        if (withLot) {
          String sql0 = "call chk_olotno(" + beId + ", " + proId + ", " + lotnoId + ", '"
              + lotno.replace("'", "''") + "', '" + lotnoLot.replace("'", "''") + "')";
          SqlTable chkexists = CawDs.getSqlResult(sql0);
          if (chkexists != null && chkexists.size() > 0) {
            continue;
          }
        }
        // Suffix state is shared by rows with the same product and lot number text.
        String key = "" + proId + "^_^" + lotno;
        if (lotnolot.get(key) == null) {
          String sql = "call get_lotno_lot(" + beId + ", '" + moduleName + "', '"
              + mserial.replace("'", "''") + "', " + proId + ", '" + lotno.replace("'", "''") + "', '"
              + lotnoLot.replace("'", "''") + "', " + ((sysSoleLotno || soleLotno) ? 1 : 0) + ", '"
              + escapeSqlLiteral(lotnoList) + "')";
          // Only the first result set of get_lotno_lot is used. It holds the latest existing
          // suffix for this product and lot number.
          List<SqlTable> result = CawDs.getSqlResults(sql);
          SqlTable mylot = result.get(0);

          // A generated number under a sole-lot rule (system-wide or per product) gets the next
          // suffix appended to the lot number itself, and lotnoLot is reset to lotFormat. If no
          // existing lot is found, the cached suffix becomes empty.
          if (sysAssign && (sysSoleLotno || soleLotno)) {
            if (mylot != null && mylot.size() > 0) {
              String lot = mylot.getValueStr(1, "lotnoLot");
              String newlot = "";
              if (StringLib.isEmpty(lot)) {
                newlot = TradeUtil.getLotnoAttr(beId, "lotFormat");
              } else {
                newlot = genNewLot(lot);
              }
              lotnoTable.setValue(rec, "lotno", lotno + newlot);
              lotnolot.put(key, newlot);
            } else
              lotnolot.put(key, "");
            lotnoTable.setValue(rec, "lotnoLot", TradeUtil.getLotnoAttr(beId, "lotFormat"));
          } else if (!sysSoleLotno && !soleLotno) {
            String lot = "";
            String newlot = "";
            if (mylot != null && mylot.size() > 0) {
              lot = mylot.getValueStr(1, "lotnoLot");
            }
            if (StringLib.isEmpty(lot)) {
              newlot = TradeUtil.getLotnoAttr(beId, "lotFormat");
            } else {
              newlot = genNewLot(lot);
            }
            lotnoTable.setValue(rec, "lotnoLot", newlot);
            lotnoTable.setValue(rec, "assignedLotnoLot", true);
            lotnolot.put(key, newlot);
          } else {
            lotnoTable.setValue(rec, "lotnoLot", TradeUtil.getLotnoAttr(beId, "lotFormat"));
            lotnolot.put(key, "");
          }
        } else {
          // Later rows with the same key derive their suffix from the cached one. newlot is
          // computed only when the cached suffix is non-empty; otherwise it stays empty.
          String lot = lotnolot.get(key);
          String newlot = "";
          if(StringLib.isEmpty(lot)) {
            lot = TradeUtil.getLotnoAttr(beId, "lotFormat");
          } else {
            newlot = genNewLot(lot);
          }
          if(sysAssign && (sysSoleLotno || soleLotno)) {
            lotnoTable.setValue(rec, "lotno", lotno + newlot);
            lotnoTable.setValue(rec, "lotnoLot", TradeUtil.getLotnoAttr(beId, "lotFormat"));
            lotnolot.replace(key, lot, newlot);
          } else if (!sysSoleLotno && !soleLotno) {
            lotnoTable.setValue(rec, "lotnoLot", newlot);
            lotnoTable.setValue(rec, "assignedLotnoLot", true);
            lotnolot.replace(key, lot, newlot);
          } else {
            // A typed lot number repeated under a sole-lot rule is a duplicate within the
            // document. Its row is recorded for the error message.
            if(!StringLib.isEmpty(lotno)) {
              lotnoTable.setValue(rec, "lotnoLot", TradeUtil.getLotnoAttr(beId, "lotFormat"));
              isDupl = true;  
              dupIndex.add(rec);
            }
          }
        }
      }
    }
    // The database duplicate check runs only when no duplicates were found within the document.
    if (isDupl) {
      msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.duplicated_lotno"));
      for (int index : dupIndex) {
        MsgLocator locator = new MsgLocator(lotnoTable.getName(), "lotno");
        locator.setRow(index);
        msg.getLocators().add(locator);
      }
    } else
      msg = checkDupLotno(beId, lotnoTable, proField, moduleName, mserial, tranId);
    return msg;
  }

  /**
   * Sends every row with lot number text and a non-default id to sole_lotno_multi, which returns
   * the conflicting lots. Conflicts that are this document's own earlier lots are dropped, and
   * their old ids are written back onto matching rows. Any conflict left becomes a DUP_LOTNO
   * message that carries the rows as JSON and a locator for each matching lot row. A procedure
   * failure is logged and treated as no conflict.
   */
  public static CheckMsg checkDupLotno(Long beId, SqlTable lotnoTable, String proField, String moduleName,
      String mserial, long tranId) {
    CheckMsg msg = null;

    // Check dup lotno
    boolean sysSoleLotno = TradeUtil.checkSoleLotno(beId);
    SqlTable chksole = null;
    try {
      if (lotnoTable != null && lotnoTable.size() > 0) {
        SqlTable chkTable = lotnoTable.genEmptyTable();
        // TableAppendAuto copies into chkTable only the lotnoTable rows for which condition()
        // holds, reading the source row through incRow.
        ITableAppend lotnoAppend = new TableAppendAuto(chkTable, lotnoTable) {
          // only rows with a lotno other than the default lots are checked
          public boolean condition() {
            return (!StringLib.isEmpty(lotnoTable.getValueStr(incRow, "lotno"))
                && !MacUtil.isIn(lotnoTable.getValueStr(incRow, "lotNoId"),
                    new String[] {TradeUtil.getdefaNonLotno(beId) + "",
                        TradeUtil.getdefaProLotno(beId) + ""}));
          }
        };
        lotnoAppend.action();
        if (chkTable != null && chkTable.size() > 0) {
          // The product column is renamed to proId in the XML, so the procedure always receives
          // the same tag names.
          String lotnoMulti =
              MacXMLUtil.buildXmlString(chkTable, new String[] {proField, "lotno", "lotNoId"},
                  new String[] {"proId", "lotno", "lotNoId"});
          String sql = "call sole_lotno_multi(" + beId + ", '" + moduleName + "', '"
              + mserial.replace("'", "''") + "', " + (sysSoleLotno ? 1 : 0) + ", '" + escapeSqlLiteral(lotnoMulti) + "')";
          chksole = CawDs.getSqlResult(sql);
        }
      }
    } catch (Exception e) {
      // Only the exception message is logged. chksole stays null, and the method returns null
      // unless another step sets a message.
      CawLog.error(e.getMessage());
    }

    if (chksole != null && chksole.size() > 0) {
      Map<String, Long> oldMap = new HashMap<String, Long>();
      List<String> lotnoList = ListLib.newList();
      // Rows that already hold a newly assigned lot id are listed under the key
      // product^v^lotno^v^id.
      for (int rec : lotnoTable) {
        if (lotnoTable.getInteger(rec, "newLotno") == 1 && lotnoTable.getLong(rec, "lotNoId") != 0) {
          String key = lotnoTable.getLong(rec, proField) + "^v^" + lotnoTable.getValueStr(rec, "lotno") + "^v^"
              + lotnoTable.getLong(rec, "lotNoId");
          lotnoList.add(key);
        }
      }
      // The loop runs backwards so that deleteRow does not shift rows it has yet to visit.
      for (int rec = chksole.size(); rec >= 1; rec--) {
        if (chksole.getLong(rec, "tranId") != tranId
            || !chksole.getValueStr(rec, "tranType").equals(moduleName) || chksole.getLong(rec, "newLotNoId") != 0)
          continue;
        // Only conflicts from this document and module with newLotNoId 0 reach this point. The
        // ones whose lot is no longer held as a new lot are removed and remembered.
        String orgKey = chksole.getLong(rec, "proId") + "^v^" + chksole.getValueStr(rec, "lotno") + "^v^"
            + chksole.getLong(rec, "lotNoId");
        // Example: a conflict with proId 10, lotno L1 and lotNoId 88 that is not in the list maps
        // the key "10^v^L1^v^0" to 88. A lot row for product 10 with lot number L1 and id 0 then
        // gets id 88 back.
        if (!lotnoList.contains(orgKey)) {
          String key = chksole.getLong(rec, "proId") + "^v^" + chksole.getValueStr(rec, "lotno") + "^v^"
              + chksole.getLong(rec, "newLotNoId");
          oldMap.put(key, chksole.getLong(rec, "lotNoId"));
          chksole.deleteRow(rec);
        }
      }
      for (int rec : lotnoTable) {
        String key = lotnoTable.getLong(rec, proField) + "^v^" + lotnoTable.getValueStr(rec, "lotno") + "^v^"
            + lotnoTable.getLong(rec, "lotNoId");
        if (oldMap.containsKey(key))
          lotnoTable.setValue(rec, "lotNoId", oldMap.get(key));
      }
    }

    // Only conflicts left after that removal are reported.
    if (chksole != null && chksole.size() > 0) {
      // With product description translation on, each description is replaced by the current
      // language's desc entry from the i18nField JSON when that entry exists. The soleLotno flag
      // is set on each row when sole lots are system-wide.
      if (MessLib.isUseI18n("pro", "desc")) {
        String thisLang = MacUtil.getCacheLang();
        for (int rec = 1; rec <= chksole.size(); rec++) {
          JSONObject i18nObject = JSONObject.parseObject(chksole.getString(rec, "i18nField"));
          if (i18nObject.containsKey("desc_" + thisLang)) {
            chksole.setValue(rec, "proDesc", i18nObject.getString("desc_" + thisLang));
          }
          if (TradeUtil.checkSoleLotno(beId)) {
            chksole.setValue(rec, "soleLotno", true);
          }
        }
      }
      msg = CheckMsgLib.createMsg(TrdgError.DUP_LOTNO, "");
      msg.setJsonStr(MacJSONUtil.objectToJson(chksole));
      // Rows are matched on the proId column of both tables together with the lot number.
      TableStaticIndexAdapter dupStaticIndex = new TableStaticIndexAdapter(chksole) {
        public String getIndexKey() {
          return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "lotno");
        }
      };
      dupStaticIndex.action();
      for (int i = 1; i <= lotnoTable.size(); i++) {
        if (dupStaticIndex.seek(lotnoTable.getValueStr(i, "proId") + "^v^"
            + lotnoTable.getValueStr(i, "lotno")) > 0) {
          MsgLocator locator = new MsgLocator(lotnoTable.getName(), "lotno");
          locator.setRow(i);
          msg.getLocators().add(locator);
        }
      }
    }
    return msg;
  }


  /**
   * Sets lot suffixes without generating lot numbers. It handles only stock-increasing
   * configuration rows and only lot rows with a quantity, a lot-tracked product and an inventory
   * item. Its suffix rules follow the non-serial path of updateLotnoTable. Duplicate rows within
   * the document add up to one INPUT_INVALID message; checkDupLotno runs for a configuration row
   * only while no message exists.
   */
  public static CheckMsg setLotnoLot(SqlEntity entity, Long beId, 
      String moduleName, SqlTable stockconf) {
    stockconf.addField(new SqlTableField("lotnoDualQtyFieldName", String.class));
    CheckMsg msg = null;
    SqlTable mainTable = entity.getMainData();

    SqlTable setting = MacSqlTableLib.selectDistinctTable(stockconf,
        new String[] {"footerTableName", "proFieldName", "lotnoTableName", "lotnoQtyName" ,
            "lotnoDualQtyFieldName", "stkType"});
    for (int rec = 1; rec <= setting.size(); rec++) {
      String footerTableName = setting.getString(rec, "footerTableName");
      String proFieldName = setting.getString(rec, "proFieldName");
      String lotnoTableName = setting.getString(rec, "lotnoTableName");
      String lotnoQtyName = setting.getString(rec, "lotnoQtyName");
      String lotnoDualQtyName = setting.getString(rec, "lotnoDualQtyFieldName");
      String stkType = setting.getString(rec, "stkType");
      SqlTable footer = entity.getData(footerTableName);
      if (footer == null || footer.size() == 0) 
        continue; 
      // Stock-decreasing rows use lots that already exist, so no suffix is assigned to them.
      if (stkType.equals("dec")) 
        continue; // 扣减批號

      SqlTable lotnoTable = entity.getData(lotnoTableName);
      lotnoTable.setName(lotnoTableName);

      // Only a separate lot table needs the flags copied from its line row. In the same-table
      // layout, the rows already carry the flags set by initLotnoFlag.
      if (!footerTableName.equals(lotnoTableName) ) {
        if (!lotnoTable.isFieldExist("soleLotno"))
          lotnoTable.addField(new SqlTableField("soleLotno", Boolean.class));
        if (!lotnoTable.isFieldExist("useLotno"))
          lotnoTable.addField(new SqlTableField("useLotno", Boolean.class));
        if (!lotnoTable.isFieldExist("inventoryItem"))
          lotnoTable.addField(new SqlTableField("inventoryItem", Boolean.class));

        // initial lotno field
        initLotnoField(lotnoTable);

        ITableStaticIndex footerIndex = new TableStaticIndexAdapter(footer) {

          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "footerKey");
          }
        };
        footerIndex.action();
        for (int ltIndex = 1; ltIndex <= lotnoTable.size(); ltIndex++) {
          int i = footerIndex.seek(lotnoTable.getValueStr(ltIndex, "footerKey"));
          if (i > 0) {
            lotnoTable.setValue(ltIndex, "soleLotno", footer.getBoolean(i, "soleLotno"));
            lotnoTable.setValue(ltIndex, "useLotno", footer.getBoolean(i, "useLotno"));
            lotnoTable.setValue(ltIndex, "inventoryItem", footer.getBoolean(i, "inventoryItem"));
          }
        }
      }

      // The suffix cache is reset for each configuration row, so suffixes are not shared between
      // lot tables.
      HashMap<String, String> lotnolot = new HashMap<String, String>();
      boolean sysSoleLotno = TradeUtil.checkSoleLotno(beId);

      for (int i = 1; i <= lotnoTable.size(); i++) {
        boolean isQtyZero = lotnoTable.getDouble(i, lotnoQtyName) == 0;
        if(isQtyZero && TradeUtil.isDualUnitEnabled(beId) && !StringLib.isEmpty(lotnoDualQtyName)) {
          isQtyZero = lotnoTable.getDouble(i, lotnoDualQtyName) == 0;
        }
        if (isQtyZero) continue;

        boolean soleLotno = lotnoTable.getBoolean(i, "soleLotno");
        boolean useLotno = lotnoTable.getBoolean(i, "useLotno");
        boolean inventoryItem = lotnoTable.getBoolean(i, "inventoryItem");
        // Lot rows whose line row was not found keep their prior flag values; if those are false,
        // the row is skipped.
        if (!inventoryItem || !useLotno)
          continue;

        long proId = lotnoTable.getLong(i, proFieldName);
        String lotno = lotnoTable.getValueStr(i, "lotno");
        String lotnoLot = lotnoTable.getValueStr(i, "lotnoLot");
        long lotnoId = lotnoTable.getLong(i, "lotNoId");

        // The temporary table holds every other row of the lot table, across all products.
        // updateLotnoTable, by contrast, keeps only the same product.
        SqlTable tempLotnoTable = lotnoTable.genEmptyTable();
        ITableAppend myAppend = new TableAppendAuto(tempLotnoTable, lotnoTable) {
          @Override
          public boolean condition() {
            return true;
          }
        };
        myAppend.action();
        // Row i is deleted from the copy because both tables have the same row order, which leaves
        // only the other rows.
        tempLotnoTable.deleteRow(i);
        String lotnoList = MacXMLUtil.buildXmlString(tempLotnoTable,
            new String[] {proFieldName, "lotno", "lotnoLot"});
        if (lotnoList == null)
          lotnoList = "";

        // Any row returned means the lot already exists, so this row keeps its suffix.
        String sql0 = "call chk_olotno(" + beId + ", " + proId + ", " + lotnoId + ", '"
            + lotno.replace("'", "''") + "', '" + lotnoLot.replace("'", "''") + "')";
        SqlTable chkexists = CawDs.getSqlResult(sql0);
        if (chkexists != null && chkexists.size() > 0) continue;

        String key = "" + proId + "^_^" + lotno;
        if (lotnolot.get(key) == null) {
          String sql = "call get_lotno_lot(" + beId + ", '" + moduleName + "', '"
              + mainTable.getValueStr(1, "code").replace("'", "''") + "', " + proId + ", '"
              + lotno.replace("'", "''") + "', '" + lotnoLot.replace("'", "''") + "', "
              + ((sysSoleLotno || soleLotno) ? 1 : 0) + ", '" + escapeSqlLiteral(lotnoList) + "')";
          List<SqlTable> result = CawDs.getSqlResults(sql);
          SqlTable mylot = result.get(0);

          // Without a sole-lot rule, the first row of a key takes the next suffix after the latest
          // existing one, or lotFormat when none exists. A sole-lot row takes lotFormat and caches
          // an empty suffix.
          if (!sysSoleLotno && !soleLotno) {
            String lot = "";
            String newlot = "";
            if (mylot != null && mylot.size() > 0) {
              lot = mylot.getValueStr(1, "lotnoLot");
            }
            if (StringLib.isEmpty(lot)) {
              newlot = TradeUtil.getLotnoAttr(beId, "lotFormat");
            } else {
              newlot = genNewLot(lot);
            }

            lotnoTable.setValue(i, "lotnoLot", newlot);
            lotnolot.put(key, newlot);
          } else {
            lotnoTable.setValue(i, "lotnoLot", TradeUtil.getLotnoAttr(beId, "lotFormat"));
            lotnolot.put(key, "");
          }
        } else {
          // Later rows with the same key count up from the cached suffix. Under a sole-lot rule, a
          // repeated non-empty lot number is reported as a duplicate.
          String lot = lotnolot.get(key);
          String newlot = "";
          if (StringLib.isEmpty(lot)) {
            lot = TradeUtil.getLotnoAttr(beId, "lotFormat");
          } else {
            newlot = genNewLot(lot);
          }
          if (!sysSoleLotno && !soleLotno) {
            lotnoTable.setValue(i, "lotnoLot", newlot);
            lotnolot.replace(key, lot, newlot);
          } else {
            if (!StringLib.isEmpty(lotno)) {
              lotnoTable.setValue(i, "lotnoLot", TradeUtil.getLotnoAttr(beId, "lotFormat"));
              if (msg == null) {
                msg = CheckMsgLib.createMsg(
                    CoreError.INPUT_INVALID, "");
                msg.setInfo_desc(
                    CawGlobal.getMess("ce01_trdg.duplicated_lotno"));
              }

              MsgLocator locator = new MsgLocator(lotnoTable.getName(), "lotno");
              locator.setRow(i);
              msg.getLocators().add(locator);
            }
          }
        }
      }
      // Once a duplicate message exists, later configuration rows skip the database check.
      if(msg == null) msg = checkDupLotno(beId, lotnoTable, proFieldName, moduleName, mainTable.getValueStr(1, "code"), mainTable.getLong(1, "id")); 
    }
    return msg;
  }

  /**
   * Inserts lotcost records for new lot numbers via addlotcost_multi.
   */
  public static CheckMsg insertLotCost(SqlEntity entity, Long beId,
      String moduleName, SqlTable stockconf) {
    // Gathers every lot row that needs a new lotcost record into one staging table, together with
    // price, currency, attributes and expiry. It then creates the records with addlotcost_multi
    // and writes the returned ids back to the rows. It returns a REQUIRED_FIELD message when lot
    // numbers are missing, a dummy-lot message when a row uses a default lot number, and
    // GEN_LOTCOST_TABLE when the insert or the write-back fails.
    CheckMsg msg = null;
    if (!TradeUtil.getUseLotno(beId))
      return msg;

    stockconf.addField(new SqlTableField("lotnoDualQtyFieldName", String.class));
    // The staging table collects rows from all configuration rows and is inserted in a single call
    // after the loop.
    SqlTable lotcost = new SqlTable();
    lotcost.addField(new SqlTableField("proId", Long.class));
    lotcost.addField(new SqlTableField("unitId", Long.class));
    lotcost.addField(new SqlTableField("curId", Long.class));
    lotcost.addField(new SqlTableField("up", Double.class));
    lotcost.addField(new SqlTableField("rate", Double.class));
    initLotnoField(lotcost);

    SqlTable setting = MacSqlTableLib.selectDistinctTable(stockconf,
        new String[] {"footerTableName", "lotnoTableName", "lotnoName", "lotnoQtyName", "lotnoDualQtyFieldName"});
    for (int rec = 1; rec <= setting.size(); rec++) {
      String footerTableName = setting.getValueStr(rec, "footerTableName");
      String lotnoName = setting.getValueStr(rec, "lotnoName");
      String lotnoTableName = setting.getValueStr(rec, "lotnoTableName");
      String lotnoQtyField = setting.getValueStr(rec, "lotnoQtyName");
      String lotnoDualQtyField = setting.getValueStr(rec, "lotnoDualQtyFieldName");
      SqlTable footer = entity.getData(footerTableName);

      SqlTable data = entity.getData(lotnoTableName);
      if(data == null || data.size() <= 0) continue;

      // The message is created for each configuration row and is returned only if a lot number is
      // missing there. Otherwise it is cleared to null.
      msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");

      boolean fileMiss = false;
      boolean dupNsLotno = false;
      CheckMsg dupDummyLotnoMsg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
      dupDummyLotnoMsg.setInfo_desc(CawGlobal.getMess("ce01_trdg.dupwDummyLotno"));

      // If none of the line products returns unit data, the whole configuration row is skipped and
      // no lot cost rows are staged for it.
      SqlTable unitList = StockCheckerUtil.excuteQuery("getProUnitList", beId+"",
          MacXMLUtil.buildXmlString(footer, new String[] {"proId"}));
      if (unitList == null || unitList.size() <= 0)
        continue;
      // Units are indexed by product and priceId. Lookups pass a unitId in the priceId position.
      TableStaticIndexAdapter unitStaticIndex = new TableStaticIndexAdapter(unitList) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "proId") + "^v^"
              + src.getValueStr(srcRow, "priceId");
        }
      };
      unitStaticIndex.action();
      ITableStaticIndex footerIndex = new TableStaticIndexAdapter(footer) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "footerKey");
        }
      };
      footerIndex.action();
      for (int index = 1; index <= data.size(); index++) {
        boolean isQtyZero = data.getDouble(index, lotnoQtyField) == 0;
        if(isQtyZero && TradeUtil.isDualUnitEnabled(beId) && !StringLib.isEmpty(lotnoDualQtyField)) {
          isQtyZero = data.getDouble(index, lotnoDualQtyField) == 0;
        }
        if(isQtyZero) continue;

        // Default lot ids and existing lots (newLotno 0 with an id) need no lotcost record. A row
        // with newLotno 1 is staged even if it holds an id.
        if(MacUtil.isIn(data.getValueStr(index, lotnoName),
            new String[] {TradeUtil.getdefaNonLotno(beId) + "", TradeUtil.getdefaProLotno(beId) + ""})
            || (data.getInteger(index, "newLotno") ==  0
            && data.getLong(index, "lotNoId") != 0)) {
          continue;
        }

        // As in lot generation, rows proceed only when the column is missing or the row's value is
        // true.
        if (data.isFieldExist("skipInsertLotCost") && !data.getBoolean(index, "skipInsertLotCost"))
          continue;

        // A row with a missing lot number is still staged. The method returns before the insert in
        // that case, so the staged row is never sent.
        if (StringLib.isEmpty(data.getValueStr(index, "lotno"))) {
          fileMiss = true;
          MsgLocator locator = new MsgLocator(lotnoTableName, "lotno");
          locator.setId(data.getLong(index, "id"));
          locator.setRow(index);
          msg.getLocators().add(locator);
        } else if (data.getValueStr(index, "lotno").equals(TradeUtil.getLotnoForNS(beId))
            || data.getValueStr(index, "lotno").equals(TradeUtil.getLotnoForPro(beId))) {
          // A lot number equal to one of the dummy lot numbers is collected into the separate
          // dummy-lot message.
          dupNsLotno = true;
          MsgLocator locator = new MsgLocator(lotnoTableName, "lotno");
          locator.setId(data.getLong(index, "id"));
          locator.setRow(index);
          dupDummyLotnoMsg.getLocators().add(locator);
        }

        // copyRow appends the row, so lotcost.size() is the index of the row just staged.
        SqlTableLib.copyRow(index, data, lotcost);
        if (!footerTableName.equals(lotnoTableName)) {
          int i = footerIndex.seek(data.getValueStr(index, "footerKey"));
          if (i > 0) {
            double up = footer.getValueNum(i, "up");
            // A zero line price leaves up as the copied value. With the same unit, the price is
            // taken over as is.
            if(up != 0) {
              if (footer.getLong(i, "unitId") == data.getLong(index, "unitId")) {
                lotcost.setValue(lotcost.size(), "up", up);
              } else {
                // For a different unit, the price is converted through both unit ratios and
                // rounded to the unit-cost decimals. Example: up 120 with line ratioD 1 and ratioN
                // 12, and lot ratioN 1 and ratioD 1, gives 120 × 1 / 12 × 1 / 1 = 10. If either
                // unit is missing, up is not set here.
                int fUnit = unitStaticIndex.seek(footer.getValueStr(i, "proId")
                    + "^v^" + footer.getValueStr(i, "unitId"));
                int dUnit =
                    unitStaticIndex.seek(data.getValueStr(index, "proId") + "^v^"
                        + data.getValueStr(index, "unitId"));
                if (fUnit > 0 && dUnit > 0)
                  lotcost.setValue(lotcost.size(), "up",
                      MathLib.round(
                          up * unitList.getInteger(fUnit, "ratioD")
                              / unitList.getInteger(fUnit, "ratioN")
                              * unitList.getInteger(dUnit, "ratioN")
                              / unitList.getInteger(dUnit, "ratioD"),
                          TradeUtil.getUcDecimal(beId)));
              }
            }
          }
        }
        // Currency and rate come from the main row when it has them. A zero currency falls back to
        // the domestic currency with rate 1.
        long curId = 0;
        double rate = 0;
        if(entity.getMainData().isFieldExist("curId"))
          curId = entity.getMainData().getLong(1, "curId");
        if(entity.getMainData().isFieldExist("rate"))
          rate = entity.getMainData().getDouble(1, "rate");
        if(curId == 0) {
          curId = MacUtil.getDomCurId(beId);
          rate = 1;
        }
        lotcost.setValue(lotcost.size(), "curId", curId);
        lotcost.setValue(lotcost.size(), "rate", rate);
        // Each attribute is read from its lot-prefixed column first, then from the plain column.
        // Empty date attributes are stored as the empty time.
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
          if (data.isFieldExist("lotnoTextAttr" + i)) {
            lotcost.setValue(lotcost.size(), "textAttr" + i, data.getValue(index, "lotnoTextAttr" + i));
          } else if(data.isFieldExist("textAttr" + i)) {
            lotcost.setValue(lotcost.size(), "textAttr" + i, data.getValue(index, "textAttr" + i));
          }
          if (data.isFieldExist("lotnoDateAttr"+i)) {
            if (data.getValue(index, "lotnoDateAttr" + i) == null) {
              lotcost.setValue(lotcost.size(), "dateAttr" + i, DateLib.getEmptyTime());
            } else {
              lotcost.setValue(lotcost.size(), "dateAttr" + i, data.getValue(index, "lotnoDateAttr" + i));
            }
          } else if (data.isFieldExist("dateAttr"+i)) {
            if (data.getValue(index, "dateAttr" + i) == null) {
              lotcost.setValue(lotcost.size(), "dateAttr" + i, DateLib.getEmptyTime());
            } else {
              lotcost.setValue(lotcost.size(), "dateAttr" + i, data.getValue(index, "dateAttr" + i));
            }
          }
          if (data.isFieldExist("lotnoNumAttr"+i)) {
            lotcost.setValue(lotcost.size(), "numAttr" + i, data.getValue(index, "lotnoNumAttr" + i));
          } else if(data.isFieldExist("numAttr"+i)){
            lotcost.setValue(lotcost.size(), "numAttr" + i, data.getValue(index, "numAttr" + i));
          }
          if (data.isFieldExist("lotnoLookupAttr"+i)) {
            lotcost.setValue(lotcost.size(), "lookupAttr" + i, data.getValue(index, "lotnoLookupAttr" + i));
          } else if(data.isFieldExist("lookupAttr"+i)){
            lotcost.setValue(lotcost.size(), "lookupAttr" + i, data.getValue(index, "lookupAttr" + i));
          }
        }
        // An expiry that is null or empty becomes the maximum date, so lots without an expiry are
        // stored as never expiring.
        if (data.isFieldExist("lotnoExpDate")) {
          if (data.getValue(index, "lotnoExpDate") == null || DateLib.isEmptyDate((Date) data.getValue(index, "lotnoExpDate"))) {
            lotcost.setValue(lotcost.size(), "expDate", DateLib.getMaxDate());
          } else {
            lotcost.setValue(lotcost.size(), "expDate", data.getValue(index, "lotnoExpDate"));
          }
        } else if (data.isFieldExist("expDate")) {
          if (data.getValue(index, "expDate") == null
              || DateLib.isEmptyDate((Date) data.getValue(index, "expDate"))) {
            lotcost.setValue(lotcost.size(), "expDate",
                DateLib.getMaxDate());
          } else {
            lotcost.setValue(lotcost.size(), "expDate",
                data.getValue(index, "expDate"));
          }
        }
      }
      if (fileMiss) {
        return msg;
      } else
        msg = null;
      
      if(dupNsLotno) {
        return dupDummyLotnoMsg;
      }
    }

    // This second pass gives every null or empty date the empty time. It covers staged rows whose
    // source table had no expiry column at all.
    if (lotcost.size() > 0) {
      for (int rec = 1; rec <= lotcost.size(); rec++) {
        if(lotcost.getValue(rec, "expDate") == null 
            || DateLib.isEmptyDate((Date) lotcost.getValue(rec, "expDate"))) {
          lotcost.setValue(rec, "expDate", DateLib.getEmptyTime());
        }
        for(int i=1; i<=TradeStaticVar.numLotnoAttr; i++) {
          if(lotcost.getValue(rec, "dateAttr"+i) == null 
              || DateLib.isEmptyDate((Date) lotcost.getValue(rec, "dateAttr"+i))) {
            lotcost.setValue(rec, "dateAttr"+i, DateLib.getEmptyTime());
          }
        }
      }

      SqlTable lotnoTable = null;
      try {
        // The XML carries fixed columns plus only those attributes switched on for the business
        // entity.
        List<String> lotFields = ListLib.newList();
        lotFields.add("proId");
        lotFields.add("unitId");
        lotFields.add("up");
        lotFields.add("curId");
        lotFields.add("rate");
        lotFields.add("lotNoId");
        lotFields.add("lotno");
        lotFields.add("lotnoLot");
        lotFields.add("expDate");
        for(int i =1; i<=TradeStaticVar.numLotnoAttr; i++) {
          if(TradeUtil.checkUseLotnoAttr(beId, "useTextAttr" + i))
            lotFields.add("textAttr"+i);
          if(TradeUtil.checkUseLotnoAttr(beId, "useDateAttr" + i))
            lotFields.add("dateAttr"+i);
          if(TradeUtil.checkUseLotnoAttr(beId, "useNumAttr" + i))
            lotFields.add("numAttr"+i);
          if(TradeUtil.checkUseLotnoAttr(beId, "useLookupAttr" + i))
            lotFields.add("lookupAttr"+i);
        }
        String[] strs = new String[lotFields.size()];
        strs = lotFields.toArray(strs);
        // The main row's id, module, code and tDate are sent with the rows. Quotes in the code and
        // in the XML are doubled so that each fits in its quoted literal.
        String sql = "call addlotcost_multi(" + beId
            + "," + entity.getMainData().getLong(1, "id") + ", '" + moduleName + "', '"
            + entity.getMainData().getValueStr(1, "code").replace("'", "''") + "', '"
            + DateLib.dateToString((Date) entity.getMainData().getValue(1, "tDate")) + "', '"
            + escapeSqlLiteral(MacXMLUtil.buildXmlString(lotcost, strs)) + "')";
        lotnoTable = CawDs.getSqlResult(sql);
      } catch (Exception e) {
        CawLog.error(e.getMessage());
      }

      // A null result, including one left by a logged exception, fails the whole step.
      if (lotnoTable == null) {
        msg = CheckMsgLib.createMsg(TrdgError.GEN_LOTCOST_TABLE, "ce01_trdg.genLotCostTable");
        return msg;
      }
      // Returned lots are found by product, lot number and suffix. The same combination must
      // therefore identify each staged row.
      TableStaticIndexAdapter lotnoStaticIndex = new TableStaticIndexAdapter(lotnoTable) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "proId") + "^v^"
              + src.getValueStr(srcRow, "lotno") + "^v^" + src.getValueStr(srcRow, "lotnoLot");
        }
      };
      lotnoStaticIndex.action();
      for (int rec = 1; rec <= setting.size(); rec++) {
        String lotnoName = setting.getValueStr(rec, "lotnoName");
        SqlTable data = entity.getData(setting.getValueStr(rec, "lotnoTableName"));
        if (data == null || data.size() <= 0) continue;
        for (int index = 1; index <= data.size(); index++) {
          // Only rows still without an id receive the new id. Rows staged with newLotno 1 and an
          // existing id keep it.
          if (MacUtil.isIn(data.getValueStr(index, lotnoName),
              new String[] {TradeUtil.getdefaNonLotno(beId) + "", TradeUtil.getdefaProLotno(beId) + ""})
              || data.getLong(index, "lotNoId") != 0) {continue;}
          int rowIndex = lotnoStaticIndex.seek(data.getValueStr(index, "proId")
              + "^v^" + data.getValueStr(index, "lotno") + "^v^"
              + data.getValueStr(index, "lotnoLot"));

          // Any row without a returned lot fails the step, even if other rows were already given
          // ids.
          if (rowIndex <= 0) {
            msg = CheckMsgLib.createMsg(TrdgError.GEN_LOTCOST_TABLE, "ce01_trdg.genLotCostTable");
            return msg;
          }
          // newLotno 1 marks the id as created by this document. clearLotnoId and checkDupLotno
          // rely on that mark.
          data.setValue(index, "newLotno", 1);
          data.setValue(index, "lotNoId",
              lotnoTable.getValue(rowIndex, "id"));
        }
      }
    }
    return msg;
  }

  /**
   * Adds each missing lot column with its type, so it can run on a table more than once. The
   * attribute columns use the plain names (textAttr, dateAttr, numAttr, lookupAttr), not the
   * lot-prefixed ones.
   */
  public static void initLotnoField(SqlTable lotnoTable) {
    if (!lotnoTable.isFieldExist("lotNoId"))
      lotnoTable.addField(new SqlTableField("lotNoId", Long.class));
    if (!lotnoTable.isFieldExist("lotno"))
      lotnoTable.addField(new SqlTableField("lotno", String.class));
    if (!lotnoTable.isFieldExist("lotnoLot"))
      lotnoTable.addField(new SqlTableField("lotnoLot", String.class));
    if(!lotnoTable.isFieldExist("expDate"))
      lotnoTable.addField(new SqlTableField("expDate", Date.class));
    for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
      if (!lotnoTable.isFieldExist("textAttr" + i))
        lotnoTable.addField(new SqlTableField("textAttr" + i, String.class));
      if (!lotnoTable.isFieldExist("dateAttr" + i))
        lotnoTable.addField(new SqlTableField("dateAttr" + i, Date.class));
      if (!lotnoTable.isFieldExist("numAttr" + i))
        lotnoTable.addField(new SqlTableField("numAttr" + i, Double.class));
      if (!lotnoTable.isFieldExist("lookupAttr" + i))
        lotnoTable.addField(new SqlTableField("lookupAttr" + i, Long.class));
    }
  }

  /**
   * Builds a product entity from two queries, the pro row as main data and its proco rows as the
   * proco sub-table. Generation uses it for rule conditions and entityField segments. It does not
   * load the entity through the entity access object, which getProEntity does.
   */
  public static SqlEntity getLotnoProEntity(long proId) {
    SqlTable mainTable = CawDs.getSqlResult("select * from pro where id =" + proId);
    SqlTable procoTable = CawDs.getSqlResult("select * from proco where hId =" + proId);
    Map<String, SqlTable> subDatas = new HashMap<String, SqlTable>();
    subDatas.put("proco", procoTable);

    SqlEntity myEntity = new SqlEntity();
    myEntity.setMainData(mainTable);
    myEntity.setMainTableName("pro");
    myEntity.setSubDatas(subDatas);

    return myEntity;
  }

  public static SqlEntity getProEntity(long proId) {
    SqlEntityEAOLocal entityEao = MacCheckerUtil.getSqlEntityEAO();
    SeReadParam pa = new SeReadParam("pro");
    pa.setEntityId(proId);
    SqlEntity et = entityEao.loadEntity(pa);

    return et;
  }

  /**
   * Doubles each single quote so the value fits inside a quoted SQL literal; null is returned as
   * null.
   */
  private static String escapeSqlLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Chooses how the next suffix is produced from the last one. A value made only of capital
   * letters, such as "AB", goes to genCharLot; anything else, such as "01" or "A1", goes to
   * genNumLot.
   */
  private static String genNewLot(String lot) {
    String mylot = "";
    Pattern charP = Pattern.compile("[A-Z]+");
    // matches() needs the whole string to fit the pattern, so a single digit or lowercase letter
    // sends the value to genNumLot.
    Matcher m = charP.matcher(lot);
    // auto-generate serial #
    if (!m.matches())
      mylot = TradeUtil.genNumLot(lot);
    else
      mylot = TradeUtil.genCharLot(lot);
    return mylot;
  }

}
