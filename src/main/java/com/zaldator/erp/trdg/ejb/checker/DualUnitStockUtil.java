/*
 * Runs a negative-stock check on dual-unit quantities when a trading document is saved or deleted.
 * negativeStockChk first decides whether the check applies, based on the module, the shop-server
 * flags, the business entity, the dual-unit feature, the inc/dec stock settings and the
 * allowDualNs setting or business rule. For each setting row in force on the document date, it
 * then builds current and original lot tables and passes them to efe_check_ophy. efe_check_ophy
 * loads product, dual-unit price, location and lot data through a stored procedure and builds
 * running stock levels with reGenStockTable. It hands all of this to
 * StockCheckerUtil.efe_check_ophy, whose shortage table negativeStockChk turns into a CheckMsg
 * with field locators and a JSON payload.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.BsRuleUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.entity.NegativeStockInfo;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DualUnitStockUtil {

  /**
   * Entry point for the system check. Passing isSysChk as true makes the check return null
   * whenever the trading settings allow dual-unit negative stock.
   */
  public static CheckMsg negativeStockChk(SeCurdParam param) {
    return negativeStockChk(param, true);

  }
  /**
   * Returns null when no check applies or nothing is short. Returns a CheckMsg from efe_check_ophy
   * when its data load fails. Otherwise returns a DUALUNINEGATIVESTOCK message for the first
   * setting row that yields shortage rows; later setting rows are not examined.
   */
  public static CheckMsg negativeStockChk(SeCurdParam param, boolean isSysChk) {
    CheckMsg msg = null;
    String moduleName = param.getModule();

    Module module = CawGlobal.getModule(moduleName);
    // An unknown module (null) still goes on; only a module that exists and does not use business
    // entities is skipped.
    if (module != null && !module.isUseBe()) {
      return msg;
    }

    // Shop-server calls are skipped only when both the request flag and the system flag are set.
    boolean isShopServer = param.getJsonParam().getBooleanValue("isShopServer") && MacUtil.getFlag("ce01_possync");
    if (isShopServer) {
      return msg;
    }

    long beId = 0l;
    long tranId = 0l;
    SqlEntity entity = null;
    boolean delete = false;
    // For a save, the ids come from row 1 of the entity's main table. An id of 0 is treated below
    // as a document with no stored version.
    if (param instanceof SeSaveParam) {
      entity = ((SeSaveParam) param).getSqlEntity();
      tranId = entity.getMainData().getLong(1, "id");
      beId = entity.getMainData().getLong(1, "beId");
    } else if (param instanceof SeDeleteParam) {
      SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
      if (curdEao == null) {
        CawLog.error("SqlEntityEAOLocal is null");
        return null;
      }

      SeReadParam readParam = new SeReadParam(param.getModule());
      readParam.setEntityId(param.getEntityId());
      entity = curdEao.loadEntity(readParam);
      if (entity == null) {
        return null;
      }
      tranId = entity.getMainData().getLong(1, "id");
      beId = entity.getMainData().getLong(1, "beId");
      delete = true;
    }
    // A zero beId ends the check, because every setting below is looked up per business entity.
    if (entity == null ||  beId == 0l) {
      return msg;
    }

    // 2. check whether the be has been set up dual unit feature
    if (!TradeUtil.isDualUnitEnabled(beId)) {
      return msg;
    }

    // 3. check whether the be have set the dual unit setting
    SqlTable stockconf = TradeUtil.getInventoryConfTable(beId, moduleName);
    if (stockconf == null || stockconf.size() == 0) {
      return msg;
    }

    // 4. only retrieve the trading module which could effect inv
    SqlTable v_stockconf = stockconf.genEmptyTable();
    // Only inc and dec setting rows move stock; all other rows are dropped, so the loop below sees
    // just those.
    for(int rec = 1; rec <= stockconf.size(); rec++) {
      if (MacUtil.isIn(stockconf.getValueStr(rec, "stkType"), new String[] {"inc", "dec"})) {
        SqlTableLib.copyRow(rec, stockconf, v_stockconf);
      }
    }
    if (v_stockconf.size() == 0) {
      return msg;
    }

    // By default the check is required and a shortage blocks the document, since probitted true
    // leads to a message that does not pass.
    boolean required = true;
    boolean probitted = true;
    SqlTable tradingSetting = TradeUtil.getTradingSettingData(beId);
    if (tradingSetting != null && tradingSetting.size() > 0 && tradingSetting.getBoolean(1, "allowDualNs")) {
      // When negative dual-unit stock is allowed, the system check does nothing. Only a caller
      // passing isSysChk false goes on to apply the allowDualNs business rule.
      if (isSysChk) {
        return null;
      }
      required = false;

      // The rule's role and user lists feed checkProbitted, which decides probitted. Without a
      // matching rule, required stays false and probitted stays true.
      SqlTable bsrule = BsRuleUtil.getBsRulet(beId, module.getName(), "allowDualNs");
      if (bsrule != null && bsrule.size() > 0) {
        required = bsrule.getBoolean(1, "required");
        probitted = BsRuleUtil.checkProbitted(bsrule.getBoolean(1, "probitted"), beId,
            bsrule.getString(1, "roleList"), bsrule.getString(1,"userList"));
      }
    }

    // A caller-supplied allowDualNs_required overrides everything above, including the default of
    // true.
    if (param.getJsonParam().containsKey("allowDualNs_required")) {
      required = param.getJsonParam().getBooleanValue("allowDualNs_required");
    }

    for(int rec = 1; rec <= v_stockconf.size(); rec++) {
      // The date table and field come from the setting row. Row 1 of that table holds the document
      // date, read as a Date for the period test and as text for the stock query.
      Date tranDate = (Date) entity.getData(v_stockconf.getString(rec, "dateTableName")).getValue(1, v_stockconf.getString(rec, "dateFieldName"));
      String tDate = entity.getData(v_stockconf.getString(rec, "dateTableName")).getValueStr(1, v_stockconf.getString(rec, "dateFieldName"));
      Date expDate = (Date)v_stockconf.getValue(rec, "expDate");
      // An empty expiry date means the setting never expires.
      if (DateLib.isEmptyDate(expDate)) {
        expDate = DateLib.getMaxDate();
      }
      // skip settings whose effective period does not cover the transaction date
      if (tranDate.after(expDate) || tranDate.before((Date) v_stockconf.getValue(rec, "effDate"))) {
        continue;
      }
      // enquiry stock card set up
      boolean isPositive = v_stockconf.getValueStr(rec, "qtyType").equals("positive"); // positive or negative
      // inc maps to 1 and dec to 2; no other stkType gets here because of the filter above.
      int stock_in_out = v_stockconf.getValueStr(rec, "stkType").equals("inc") ? 1 : 2; // 1 - stock in, 2 - stock out

      String footerTableName = v_stockconf.getString(rec, "footerTableName");
      String proField = v_stockconf.getString(rec, "proFieldName");
      String locField = v_stockconf.getString(rec, "locFieldName");
      String dualQtyField = v_stockconf.getString(rec, "dualQtyFieldName");
      String lotnoTableName = v_stockconf.getString(rec, "lotnoTableName");
      String lotnoField = v_stockconf.getString(rec, "lotnoName");
      String lotnoQtyField = v_stockconf.getString(rec, "lotnoDualQtyFieldName");
      String lotnoUnitField = v_stockconf.getString(rec, "lotnoDualUnitFieldName");
      String lotnoLocField = v_stockconf.getString(rec, "lotnoLocName");
      // Setting rows without a lot dual-quantity field or dual-unit field are skipped.
      if (StringLib.isEmpty(lotnoQtyField) || StringLib.isEmpty(lotnoUnitField)) {
        continue;
      }

      String condFormula = v_stockconf.getString(rec, "condFormula");

      SqlTable mainTable = entity.getMainData();
      SqlTable mainFooter = entity.getData(footerTableName);
      SqlTable lotnoTable = entity.getData(lotnoTableName);

      // The v_ tables hold the original stored data. They start empty, which is what a new
      // document keeps.
      SqlTable v_lotnoTable = lotnoTable.genEmptyTable();
      SqlTable v_mainFooter = mainFooter.genEmptyTable();
      SqlTable v_mainTable = mainTable.genEmptyTable();

      // On delete, the entity's data becomes the original data and the current tables become
      // empty, so the whole document counts as removed.
      if (delete) { // delete by all, delete single, delete all selected
        v_lotnoTable = entity.getData(lotnoTableName);
        v_mainFooter = entity.getData(footerTableName);
        v_mainTable = entity.getMainData();
        lotnoTable = v_lotnoTable.genEmptyTable();
        mainFooter = v_mainFooter.genEmptyTable();
      } else if (tranId != 0) {// update by all, update single, update all selected

        // For an existing document being updated, the original lines are read again from the
        // database by transaction id.
        v_lotnoTable = StockCheckerUtil.excQuery(lotnoTableName, tranId + "");
        v_mainFooter = StockCheckerUtil.excQuery(footerTableName, tranId + "");
        v_mainTable = StockCheckerUtil.excQuery(module.getMainTable(), tranId + "", false);
      }

      // prepare for lotno table
      lotnoTable.addField(new SqlTableField("footerIndex", Integer.class));
      v_lotnoTable.addField(new SqlTableField("footerIndex", Integer.class));

      // When lots sit in their own table, each lot row is matched to its footer row through
      // footerKey. It then receives the product, a location when it has none, and the footer row
      // number.
      if (!footerTableName.equals(lotnoTableName)) {
        if (!lotnoTable.isFieldExist(proField)) {
          lotnoTable.addField(new SqlTableField(proField, Long.class));
        }
        if (!lotnoTable.isFieldExist(locField)) {
          lotnoTable.addField(new SqlTableField(locField, Long.class));
        }
        // Index keyed on footerKey; seek returns a positive row number on a hit, so unmatched lot
        // rows are left unchanged.
        ITableStaticIndex footerIndex = new TableStaticIndexAdapter(mainFooter) {
          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "footerKey");
          }
        };
        footerIndex.action();
        for (int index = 1; index <= lotnoTable.size(); index++) {
          int row = footerIndex.seek(lotnoTable.getValueStr(index, "footerKey"));
          if (row > 0) {
            lotnoTable.setValue(index, proField, mainFooter.getValue(row, proField));
            // A lot row keeps its own location; only a zero location is filled from the footer
            // line.
            if (lotnoTable.getLong(index, lotnoLocField) == 0) {
              lotnoTable.setValue(index, lotnoLocField, mainFooter.getValue(row, locField));
            }
            lotnoTable.setValue(index, "footerIndex", row);
          }
        }

        // The same enrichment is repeated for the original tables, so both sides carry product and
        // location.
        if (!v_lotnoTable.isFieldExist(proField)) {
          v_lotnoTable.addField(new SqlTableField(proField, Long.class));
        }
        if (!v_lotnoTable.isFieldExist(locField)) {
          v_lotnoTable.addField(new SqlTableField(locField, Long.class));
        }
        ITableStaticIndex v_footerIndex = new TableStaticIndexAdapter(v_mainFooter) {
          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "footerKey");
          }
        };
        v_footerIndex.action();
        for (int index = 1; index <= v_lotnoTable.size(); index++) {
          int row = v_footerIndex.seek(v_lotnoTable.getValueStr(index, "footerKey"));
          if (row > 0) {
            v_lotnoTable.setValue(index, proField, v_mainFooter.getValue(row, proField));
            if (v_lotnoTable.getLong(index, lotnoLocField) == 0) {
              v_lotnoTable.setValue(index, lotnoLocField, v_mainFooter.getValue(row, locField));
            }
            v_lotnoTable.setValue(index, "footerIndex", row);
          }
        }
      } else {
        // When footer and lot are the same table, each row is its own footer row.
        for (int index = 1; index <= lotnoTable.size(); index++) {
          lotnoTable.setValue(index, "footerIndex", index);
        }
        for (int index = 1; index <= v_lotnoTable.size(); index++) {
          v_lotnoTable.setValue(index, "footerIndex", index);
        }
      }

      // If the current lot table lacks the dual-unit field, this setting row is passed over.
      if (lotnoTable.isFieldExist(lotnoUnitField)) {
        // perform the dual unit stock check
        Object result = efe_check_ophy(moduleName , tranId, beId + "", tDate, condFormula,
            module.getMainTable(), footerTableName, mainTable, mainFooter, lotnoTable,
            v_mainTable, v_mainFooter, v_lotnoTable, isPositive, stock_in_out, proField,
            locField, dualQtyField, lotnoField, lotnoQtyField, lotnoUnitField, required);

        // A CheckMsg here means the reference data could not be loaded, and it is returned without
        // further processing.
        if (result instanceof CheckMsg) {
          return (CheckMsg) result;
        } else if (result instanceof SqlTable) {
          SqlTable TTLQTY = (SqlTable) result;
          if (TTLQTY != null && TTLQTY.size() > 0) {
            if (msg == null) {
              msg = CheckMsgLib.createMsg(TrdgError.DUALUNINEGATIVESTOCK,
                  "ce01_core.dualUnitNegativeStock");
            }

            // Shortage rows are indexed by product, location and lot, joined with the ^v^
            // separator.
            TableStaticIndexAdapter chkStaticIndex = new TableStaticIndexAdapter(TTLQTY) {
              @Override
              public String getIndexKey() {
                return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "locId")
                    + "^v^" + src.getValueStr(srcRow, "lotno");
              }
            };
            chkStaticIndex.action();
            // After a delete the current tables are empty, so the lines being deleted are used to
            // place the locators.
            if (delete) {
              mainFooter = v_mainFooter;
              lotnoTable = v_lotnoTable;
            }
            List<Integer> footerRowList = new ArrayList<Integer>();
            for (int index = 1; index <= lotnoTable.size(); index++) {
              // The lookup key uses the lot location field, which was filled from the footer above
              // when it was zero.
              int row = chkStaticIndex.seek(
                  lotnoTable.getValueStr(index, proField) + "^v^" +
                      lotnoTable.getValueStr(index, lotnoLocField) + "^v^" +
                      lotnoTable.getValueStr(index, lotnoField));
              if (row > 0) {
                if (footerTableName.equals(lotnoTableName)) {
                  // Item numbers of all lines that hit the same shortage row are joined with
                  // commas; for example, items 3 and 7 give "3, 7".
                  TTLQTY.setValue(row, "itemNo", StringLib.isEmpty(TTLQTY.getValueStr(row, "itemNo")) ? lotnoTable.getValueStr(index, "itemNo") : TTLQTY.getValueStr(row, "itemNo") + ", " + lotnoTable.getValueStr(index, "itemNo"));
                  MsgLocator locator = new MsgLocator(footerTableName, proField);
                  locator.setRow(index);
                  msg.getLocators().add(locator);
                  MsgLocator locator2 = new MsgLocator(footerTableName, dualQtyField);
                  locator2.setRow(index);
                  msg.getLocators().add(locator2);
                } else {
                  // The footer row is found again by footerKey. footerRowList keeps a single pair
                  // of locators per footer row, even when several lots of one line are short.
                  int row2 = MacSqlTableLib.seek(mainFooter, new String[] {"footerKey"}, SqlTableLib.copyRow(index, lotnoTable));
                  if (row2 != -1) {
                    TTLQTY.setValue(row, "itemNo", StringLib.isEmpty(TTLQTY.getValueStr(row, "itemNo")) ? mainFooter.getValueStr(row2, "itemNo") : TTLQTY.getValueStr(row, "itemNo") + ", " + mainFooter.getValueStr(row2, "itemNo"));
                    if (!footerRowList.contains(row2)) {
                      footerRowList.add(row2);
                      MsgLocator locator = new MsgLocator(footerTableName, proField);
                      locator.setRow(row2);
                      msg.getLocators().add(locator);
                      MsgLocator locator2 = new MsgLocator(footerTableName, dualQtyField);
                      locator2.setRow(row2);
                      msg.getLocators().add(locator2);
                    }
                  }

                  // With import_check set, locators also point at the lot rows themselves.
                  if (param.getJsonParam().getBooleanValue("import_check")) {
                    MsgLocator locator = new MsgLocator(lotnoTableName, proField);
                    locator.setRow(index);
                    msg.getLocators().add(locator);
                    MsgLocator locator2 = new MsgLocator(lotnoTableName, lotnoQtyField);
                    locator2.setRow(index);
                    msg.getLocators().add(locator2);
                  }
                }
              }
            }

            // The shortage table travels inside the message as JSON, flagged as dual-unit.
            NegativeStockInfo info = new NegativeStockInfo();
            info.setBeId(beId);
            info.setModule(moduleName);
            info.setChkData(TTLQTY);
            info.setDualUnit(true);

            msg.setJsonStr(MacJSONUtil.objectToJson(info));

            // The message passes only when probitted is false.
            msg.setPass(!probitted);

            return msg;
          }

        }
      }
    } // end for loop
    return msg;
  }



  /**
   * Returns an empty TTLQTY when there is nothing to check or required is false, and a CheckMsg
   * when the reference load fails. Otherwise it returns whatever StockCheckerUtil.efe_check_ophy
   * returns. footerQtyField, qtyField and unitField name the footer dual-quantity, lot
   * dual-quantity and lot dual-unit fields.
   */
  public static Object efe_check_ophy(String tranType, long tranId, String beIdS, String tDate,
      String condFormula, String mainTableName, String footerTableName,
      SqlTable mainTable, SqlTable mainFooter, SqlTable lotnoTable,
      SqlTable v_mainTable, SqlTable v_mainFooter, SqlTable v_lotnoTable,
      boolean isPositive, int stock_in_out, String proField, String locField, String footerQtyField, String lotnoField, String qtyField, String unitField,
      boolean required
      ) {

    SqlTable TTLQTY = StockCheckerUtil.initTTLQTYTable();
    // There is nothing to compare when both the current and original lot tables are empty; null
    // tables end the check the same way.
    if (lotnoTable == null || v_lotnoTable == null ||
        (lotnoTable.size() == 0 && v_lotnoTable.size() == 0)) {
      return TTLQTY;
    }

    Long beId = ConvertLib.toLong(beIdS);

    if (!required) {
      return TTLQTY; // when is not stock check then return tTLQTY;
    }

    // These defaults apply when the business entity has no trading settings.
    boolean chkNSAllStk = true;
    boolean chkNSApvStkOnly = false;
    SqlTable tradingSetting = TradeUtil.getTradingSettingData(beId);
    if (tradingSetting != null && tradingSetting.size() > 0) {
      chkNSAllStk = tradingSetting.getBoolean(1, "chkDualNSAllStk");
      chkNSApvStkOnly = tradingSetting.getBoolean(1, "chkDualNSApvStkOnly");
    }

    // collect the distinct product / location / lot combinations of current and original data
    SqlTable LOTUSED = SqlTableLib.subSelect(lotnoTable, Arrays.asList(proField, locField, lotnoField));
    SqlTable V_LOTUSED = SqlTableLib.subSelect(v_lotnoTable, Arrays.asList(proField, locField, lotnoField));
    SqlTable TEMP = MacSqlTableLib.joinDbf(new SqlTable[] {LOTUSED, V_LOTUSED});
    SqlTable disTEMP = MacSqlTableLib.selectDistinctTable(TEMP, new String[] {proField, locField, lotnoField});

    // load pro, price, loc and lot data from database
    List<SqlTable> fmData = loadProDualUnitLocLotno(
        MacXMLUtil.buildXmlString(disTEMP, new String[] {proField, locField, lotnoField}, new String[] {"proId", "locId", "lotNoId"}));

    // A null result from the procedure is reported as a stock-check load failure.
    if (fmData == null) {
      CheckMsg msg = CheckMsgLib.createMsg(TrdgError.STKCHK_FM, "ce01_trdg.stockCheck");
      msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.stockCheck"));
      return msg;
    }

    //assign return value
    SqlTable pro = fmData.get(0);
    SqlTable price = fmData.get(1); //proId, dualUnitId filter
    SqlTable loc = fmData.get(2);   //locId filter
    SqlTable lotcost = fmData.get(3); //proId lotNoId filter

    // Prices are indexed by product and dual unit, joined with ^v^, for lookups in the shared
    // checker.
    final ITableStaticIndex priceIndex = new TableStaticIndexAdapter(price) {
      public String getIndexKey() {
        return src.getValueStr(srcRow, "proId")
            + "^v^" + src.getValueStr(srcRow, "dualUnitId");
      }
    };
    priceIndex.action();

    // generate the stock levels for product stock checking
    int qtyDeci = TradeUtil.getDualQtyDecimal(beId, tranType);

    // Stock levels are requested only for the current lot lines, with the columns renamed to
    // proId, locId and lotno.
    String proXml = MacXMLUtil.buildXmlString(lotnoTable, new String[] {proField, locField, lotnoField}, new String[] {"proId", "locId", "lotno"});

    // The document date serves as the as-at date for the stock levels.
    final SqlTable PROSTKLIST = reGenStockTable(beId, proXml, tDate, tranType, tranId, qtyDeci);

    // The shared checker receives TTLQTY and all loaded data, and its return value is passed back
    // unchanged.
    return StockCheckerUtil.efe_check_ophy(required, chkNSAllStk, chkNSApvStkOnly, true, beId, tranType, tranId, tDate, condFormula, mainTableName, footerTableName,
        mainTable, mainFooter, lotnoTable, v_mainTable, v_mainFooter, v_lotnoTable, isPositive,
        stock_in_out, proField, locField, footerQtyField, lotnoField, qtyField, unitField, TTLQTY,
        PROSTKLIST, pro, price, priceIndex, loc, lotcost, qtyDeci);
  }

  /**
   * Calls the load_pro_dualUnit_loc_lotno procedure with the XML list and returns its result sets.
   */
  private static List<SqlTable> loadProDualUnitLocLotno(String xmlStr) {
    // The XML is embedded in a quoted SQL literal, so its quotes are doubled first.
    String sql = "CALL load_pro_dualUnit_loc_lotno ('"+escapeSql(xmlStr)+"')";
    return CawDs.getSqlResults(sql);
  }

  // doubles single quotes so the value stays inside its SQL string literal
  private static String escapeSql(String value) {
    // Null is returned as is; for example, it's becomes it''s.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Builds running stock levels per location, product and lot from the ldualunitstk procedure as
   * at asAt. Returns null when the procedure gives no result.
   */
  public static SqlTable reGenStockTable(long beId, String proXml, String asAt, String tranType, long tranId, int qtyDeci) {
    String skipXml = "";
    Module module = CawGlobal.getModule(tranType);
    // For modules with a multiFlowTable parameter, the linked target records of this transaction
    // are passed as the procedure's fourth argument; otherwise that argument is empty.
    if (module != null && module.getParam().containsKey("multiFlowTable")) {
      String flowTableName = ConvertLib.toString(module.getParam().get("multiFlowTable"));
      if (!StringLib.isEmpty(flowTableName)) {
        StringBuilder sb = new StringBuilder();
        sb.append(" select tarModule, tarId");
        sb.append(" from " + flowTableName);
        // tranId is a long, so concatenating it keeps the condition numeric.
        sb.append(" where hId = " + tranId);
        SqlTable flowTable = CawDs.getResult(sb.toString());
        if (flowTable != null && flowTable.size() > 0) {
          skipXml = MacXMLUtil.buildXmlString(flowTable, new String[] {"tarModule", "tarId"});
        }
      }
    }
    // Each text argument is quoted and escaped; beId is numeric.
    String sql = "call ldualunitstk("+beId+",'"+escapeSql(proXml)+"', '"+escapeSql(asAt)+"', '"+escapeSql(skipXml)+"')";
    SqlTable stockTable = CawDs.getSqlResult(sql);

    if (stockTable != null) {
      // The result copies the procedure's columns and adds qty, v_qty and the orig columns. qty
      // and v_qty are not filled here.
      SqlTable retTable = stockTable.genEmptyTable();
      retTable.addField(new SqlTableField("qty", Double.class));
      retTable.addField(new SqlTableField("v_qty", Double.class));
      retTable.addField(new SqlTableField("origBal", Double.class));
      retTable.addField(new SqlTableField("origBal_a", Double.class));
      retTable.addField(new SqlTableField("origNeg_na", Double.class));

      // running balances per location / product / lot
      Map<String, List<StockChecker.StockLevel>> stockMap = new HashMap<>();
      for (Iterator iterator = stockTable.iterator(); iterator.hasNext();) {
        int rec = (Integer) iterator.next();
        String locId = stockTable.getValueStr(rec, "locId");
        String proId = stockTable.getValueStr(rec, "proId");
        String lotNoId = stockTable.getValueStr(rec, "lotno");
        Date tDate = (Date) stockTable.getValue(rec, "tDate");
        Double bal = stockTable.getValueNum(rec, "bal");
        Double bal_a = stockTable.getValueNum(rec, "bal_a");
        Double neg_na = stockTable.getValueNum(rec, "neg_na");


        // The key order here is location, product, lot, unlike the product-first keys used in
        // negativeStockChk.
        String key = locId + "^v^" + proId + "^v^" + lotNoId;
        List<StockChecker.StockLevel> stockList = new LinkedList<>();
        if (stockMap.containsKey(key)) {
          stockList = stockMap.get(key);
          // Each row's values are added to the previous running totals of the same key and rounded
          // to qtyDeci, so the result follows the procedure's row order. For example, bal rows of
          // 5, -2 and 3 for one key become 5, 3 and 6.
          if (stockList.size() > 0) {
            StockChecker.StockLevel lastLevel = stockList.get(stockList.size() - 1);
            bal = MathLib.round(bal + lastLevel.getBal(), qtyDeci);
            bal_a = MathLib.round(bal_a + lastLevel.getBal_a(), qtyDeci);
            neg_na = MathLib.round(neg_na + lastLevel.getNeg_na(), qtyDeci);
          }
        }

        StockChecker.StockLevel sl = new StockChecker.StockLevel(locId, proId, lotNoId, tDate);
        sl.setBal(bal);
        sl.setBal_a(bal_a);
        sl.setNeg_na(neg_na);

        stockList.add(sl);
        stockMap.put(key, stockList);

        int i = retTable.addRow();
        retTable.setValue(i, "locId", locId);
        retTable.setValue(i, "proId", proId);
        retTable.setValue(i, "lotno", lotNoId);
        retTable.setValue(i, "tDate", tDate);
        retTable.setValue(i, "bal", bal);
        retTable.setValue(i, "bal_a", bal_a);
        retTable.setValue(i, "neg_na", neg_na);
        // The orig columns keep a second copy of the running balances as they were built here.
        retTable.setValue(i, "origBal", bal);
        retTable.setValue(i, "origBal_a", bal_a);
        retTable.setValue(i, "origNeg_na", neg_na);
      }
      return retTable;
    }

    return null;
  }
}
