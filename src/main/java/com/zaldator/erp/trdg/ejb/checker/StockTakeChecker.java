/*
 * Runs before-save and before-delete checks on stock-take entities, any of which can stop the
 * action. On import saves, upQtySaving fills in each detail line. It sets default lots for the
 * stlot module, converts the counted quantity to the basic unit, fetches book stock and lot prices
 * through the stock and common EJBs, writes the differences into qty and dualQty, and picks
 * genType. checkDueSt then rejects lines whose product, lot and location clash with rows returned
 * by chkDupSt, and sends those rows back for display. Saves and deletes share checkGenOs_K, which
 * blocks the action once mainos or maink rows point at the entity.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.interfaces.local.CommonLocal;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StockTakeChecker {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 180, actionBreaker = true)
  public CheckMsg upQtySaving(SeSaveParam param) {
    // Only imported saves are touched; when import_save is missing or false this returns null and
    // the save goes on unchanged.
    if (!param.getJsonParam().getBooleanValue("import_save")) {
      return null;
    }
    // needUpdateQty is true unless the JSON carries the key. When false, units, qtyCountBasic,
    // qtyPhy, qty, dualPhy and dualQty are left as sent, but lot prices and genType are still set.
    boolean needUpdateQty = true;
    if (param.getJsonParam().containsKey("needUpdateQty")) {
      needUpdateQty = param.getJsonParam().getBooleanValue("needUpdateQty");
    }
    Module module = param.getModuleInfo();
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    // The detail table name is the module name plus "t", so module st reads table stt.
    SqlTable footer = entity.getData(param.getModule() + "t");

    long beId = mainData.getLong(1, "beId");
    long uId = CawContext.getUser().getUid();
    String tDate = DateLib.dateToString((Date) mainData.getValue(1, "tDate"));
    // beId, uId and tDate are read before this test, so header row 1 must exist even when the
    // detail is empty.
    if (footer == null || footer.size() == 0) {
      return null;
    }

    String type = module.getName();

    // For module stlot, lines that do not use lots get the default product lot. When the business
    // entity has lots switched off, every line gets it.
    if (type.equals("stlot") ) {
      if (!TradeUtil.getUseLotno(beId)) {
        for (int rec = 1; rec <= footer.size(); rec++) {
          footer.setValue(rec, "lotNoId", TradeUtil.getdefaProLotno(beId));
        }
      } else {
        // initLotnoFlag sets useLotno on the lines from the default config. Lines left without
        // lots also get newLotno 0, and that value later lets their unit price be refreshed.
        SqlTable stockConf = TradeLotnoUtil.getDefaultConf(beId, type);
        TradeLotnoUtil.initLotnoFlag(entity, beId, type, stockConf);
        for (int rec = 1; rec <= footer.size(); rec++) {
          if (!footer.getBoolean(rec, "useLotno")) {
            footer.setValue(rec, "lotNoId", TradeUtil.getdefaProLotno(beId));
            footer.setValue(rec, "newLotno", 0);
          }
        }
      }
    }

    int dualQtyDeci = TradeUtil.getQtyDecimal(beId, type);
    // The list starts with "0" so the IN clause is never empty; lines with dualUnitId 5 and 7 give
    // "0,5,7".
    String dualUnitIdList = "0";
    for (int i = 1; i <= footer.size(); i++) {
      dualUnitIdList = dualUnitIdList + "," + footer.getLong(i, "dualUnitId");
    }

    // Each entry comes from getLong, so the IN list holds only numbers and commas.
    SqlTable dualUnitTable = CawDs.getSqlResult("select id, ratioN, ratioD from produalunit where id in (" + dualUnitIdList + ");");

    String proList = MacXMLUtil.buildXmlString(footer, new String[]{"proId", "lotNoId", "locId", "unitId"});
    // 获取帐面数量
    StockLocal stockLocal = TradeCheckUtil.getStockEJB();
    // The lookup returns null when JNDI fails, and the save is then stopped with NULL_EXCEPTION.
    if( stockLocal == null )
      return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "StockLocal is can not access");
    SqlTable stockTable = stockLocal.getSt_stock(beId, uId, tDate, proList, type);
    // 获取商品单位信息
    String proUnitList = MacXMLUtil.buildXmlString(footer, new String[]{"proId", "unitCount"});
    // The XML sits inside a quoted SQL string, so its quotes and backslashes are escaped first.
    // Rows are matched below on proId and unitCount to give ratioN, ratioD, unitId and
    // basicUnitId.
    SqlTable proUnit = CawDs.getSqlResult("Call load_st_proInfo(" + beId + ", '" + toSqlLiteralText(proUnitList) + "');");
    // 获取进价
    CommonLocal commLocal = TradeCheckUtil.getQueryEJB();
    if( commLocal == null )
      return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "CommonLocal is can not access");
    String xml = MacXMLUtil.buildXmlString(footer, new String[]{"proId", "lotNoId"});
    SqlTable lotInfo =  commLocal.getLotnoList(String.valueOf(beId), xml);
    // lotInfo may be null or empty and is then skipped per line; only stockTable and proUnit must
    // be present.
    if (stockTable == null || proUnit == null)
      return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "table is nothing");

    for (int i = 1; i <= footer.size(); i++) {
      int ratioD = 1;
      int ratioN = 1;
      // stkMth stays empty when no lot row matches, so a shortage on that line later zeroes its
      // price.
      String stkMth = "";
      // seek returns the matching proUnit row for line i on proId and unitCount, or -1 when there
      // is none.
      int rec = MacSqlTableLib.seek(proUnit, new String[]{"proId", "unitCount"}, footer, i);
      if (rec != -1 && needUpdateQty) {
        ratioD = proUnit.getInteger(rec, "ratioD");
        ratioN = proUnit.getInteger(rec, "ratioN");
        // Example: qtyCount 3 with ratioN 12 and ratioD 1 gives qtyCountBasic 36, rounded to the
        // module's quantity decimals. The line then keeps the counted unit in unitCount and the
        // basic unit in unitId.
        footer.setValue(i, "qtyCountBasic", MathLib.round(footer.getDouble(i, "qtyCount") *ratioN / ratioD, TradeUtil.getQtyDecimal(beId, module.getName())));
        footer.setValue(i, "unitCount", proUnit.getValue(rec, "unitId"));
        footer.setValue(i, "unitId", proUnit.getValue(rec, "basicUnitId"));
      }

      if (lotInfo != null && lotInfo.size() > 0) {
        rec = MacSqlTableLib.seek(lotInfo, new String[]{"proId", "lotNoId"}, footer, i);
        if (rec != -1) {
          stkMth = lotInfo.getString(rec, "stkMth");
          // Only lines with a real lot (lotNoId above 0) take their price from the lot.
          if (footer.getLong(i, "lotNoId") > 0) {
            // rateX turns the lot's currency into the document's: lot rate 7 over header rate 1
            // gives 7. It drops to 1 when both currencies are the same.
            double rateX =
                (lotInfo.getDouble(rec, "rate") / mainData.getDouble(1, "rate"));
            // the line's unit is the basic one (set above); ratioN / ratioD are the counted unit's
            double unitX =
                ((double) lotInfo.getInteger(rec, "ratioN") / lotInfo.getInteger(rec, "ratioD"));
            if (lotInfo.getLong(rec, "curId") == mainData.getLong(1, "curId")) {
              rateX = 1;
            }
            // When the lot's unit equals the line's unit, no unit conversion is applied.
            if (lotInfo.getLong(rec, "unitId") == footer.getLong(i, "unitId")) {
              unitX = 1;
            }
            // Lines on a new lot (newLotno 1) keep the price entered on the line.
            if (footer.getInteger(i, "newLotno") ==  0) {
              footer.setValue(i, "up",
                  MathLib.round(lotInfo.getDouble(rec, "up") * rateX * unitX,
                  TradeUtil.getUpDecimal(beId)));
            }
          }
        }
      }

      if (needUpdateQty) {
        // qtyPhy is reset first so a line with no book stock row counts its book quantity as 0.
        footer.setValue(i, "qtyPhy", 0);
        rec = MacSqlTableLib.seek(stockTable, new String[]{"proId", "lotNoId", "locId"}, footer, i);
        // A no-match result of -1 fails this test and leaves qtyPhy and dualPhy at 0.
        if (rec > 0) {
          footer.setValue(i, "qtyPhy", stockTable.getValue(rec, "qty"));
        }

        // qty is counted minus book: a count of 36 against a book of 40 gives -4, a shortage.
        footer.setValue(i, "qty", footer.getDouble(i, "qtyCountBasic") - footer.getDouble(i, "qtyPhy"));
        footer.setValue(i, "dualPhy", 0);
        if (rec > 0) {
          // The dual-unit ratio converts stock dualQty: dualQty 24 with ratioD 1 and ratioN 12
          // gives dualPhy 2, rounded to the module's quantity decimals.
          int dualUnitIndex = MacSqlTableLib.seek(dualUnitTable, new String[]{"id"}, footer, new String[]{"dualUnitId"}, i);
          if (dualUnitIndex != -1) {
            ratioD = dualUnitTable.getInteger(dualUnitIndex, "ratioD");
            ratioN = dualUnitTable.getInteger(dualUnitIndex, "ratioN");
            footer.setValue(i, "dualPhy", MathLib.round(stockTable.getValueNum(rec, "dualQty") * ratioD /ratioN, dualQtyDeci));
          }
        }

        footer.setValue(i, "dualQty", footer.getDouble(i, "dualQtyCount") - footer.getDouble(i, "dualPhy"));
      }

      // A negative qty gives genType K and zeroes up unless stkMth is "exact". Zero or positive
      // qty gives OS for module st or new-lot lines, and K otherwise.
      if (footer.getDouble(i, "qty") < 0) {
        if (!stkMth.equals("exact")) {
          footer.setValue(i, "up", 0);
        }
        footer.setValue(i, "genType", "K");
      } else if (type.equals("st") || footer.getInteger(i, "newLotno") == 1) {
        footer.setValue(i, "genType", "OS");
      } else {
        footer.setValue(i, "genType", "K");
      }
    }
    return null;
  }

  /**
   * Runs at order 210, after upQtySaving (180) and before checkDueSt (220), with the same test the
   * delete path uses.
   */
  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 210, actionBreaker = true)
  public CheckMsg checkGenOs_K_Save(SeSaveParam param) {
    return checkGenOs_K(param.getEntityId(), param.getModule());
  }

  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 220, actionBreaker = true)
  public CheckMsg checkDueSt(SeSaveParam param) {

    // The EJB is looked up before the empty-detail test, so a failed lookup blocks even a save
    // with no lines.
    StockLocal stockLocal = TradeCheckUtil.getStockEJB();
    if( stockLocal == null )
      return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "StockLocal is can not access");

    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    SqlTable footer = entity.getData(param.getModule() + "t");
    if (footer == null || footer.size() == 0) {
      return null;
    }
    long beId = mainData.getLong(1, "beId");
    long tranId = mainData.getLong(1, "id");
    String tDate = DateLib.dateToString((Date) mainData.getValue(1, "tDate"));
    String proList = MacXMLUtil.buildXmlString(footer, new String[]{"proId", "lotNoId", "locId"});
    // Any row returned by chkDupSt counts as a clash and fails the save.
    SqlTable myTable = stockLocal.chkDupSt(beId, tranId, tDate, proList, param.getModule());

    if (myTable != null && myTable.size() > 0) {
      String mess = "";
      // Only the first clash row picks the message: the lot wording when its lotNoId is nonzero,
      // the plain wording otherwise.
      if (myTable.getLong(1, "lotNoId") != 0) {
        mess = "ce01_trdg.dupStLot";
      } else {
        mess = "ce01_trdg.dupSt";
      }

      CheckMsg msg = new CheckMsg();
      msg.setPass(false);

      msg.setId(TrdgError.DUP_ST.getErrorId());
      msg.setKey(TrdgError.DUP_ST.getMsgKey());
      msg.setInfo_desc(CawGlobal.getMess(mess));

      // The four browse items name the clash-table columns to show, and the table and items travel
      // together as JSON in the message.
      List<BrowseItem> bsItems = new ArrayList<BrowseItem>();
      bsItems.add(new BrowseItem("stCode", "cawText", "ce01_trdg.stockTake", "char30"));
      bsItems.add(new BrowseItem("proCode", "cawText", "ce01_core.proCode", "char30"));
      bsItems.add(new BrowseItem("locCode", "cawText", "ce01_core.loc", "char30"));
      bsItems.add(new BrowseItem("lotno", "cawText", "ce01_core.lotno", "char30"));
      BsRuleChkResult chkResult = new BsRuleChkResult();
      chkResult.setBeId(beId);
      chkResult.setStatus(false);
      chkResult.setShowTable(myTable);
      chkResult.setBrowseItems(bsItems);
      msg.setJsonStr(MacJSONUtil.objectToJson(chkResult));
      return msg;
    }
    return null;
  }

  @EntityCheck(type = CheckType.DELETE, range = CheckRange.BEFORE, checkOrder = 230, actionBreaker = true)
  public CheckMsg checkGenOs_K_Del(SeDeleteParam param) {
    return checkGenOs_K(param.getEntityId(), param.getModule());
  }

  /**
   * Null becomes an empty string; otherwise backslashes are doubled and single quotes doubled, so
   * a'b\c becomes a''b\\c.
   */
  private static String toSqlLiteralText(String text) {
    if (text == null) {
      return "";
    }
    return text.replace("\\", "\\\\").replace("'", "''");
  }

  private CheckMsg checkGenOs_K(Long id, String module) {
    // An id of 0 returns null without any lookup.
    if (id == 0) {
      return null;
    }

    MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
    if (search == null) {
      return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "MacSearchLocal is can not access");
    }

    boolean genOs_K = false;
    // The condition is built from module and id, so module st with id 42 searches mainos for "stId
    // = 42"; maink gets the same condition below.
    SqlTable os = search.searchDataByCond("mainos", module + "Id = " + id);
    if (os != null && os.size() > 0) {
      genOs_K = true;
    }

    SqlTable k = search.searchDataByCond("maink", module + "Id = " + id);
    if (k != null && k.size() > 0) {
      genOs_K = true;
    }

    // A row in either table blocks the action with the DUP_ST id and the stWarning text; unlike
    // checkDueSt, no key or JSON is attached.
    if (genOs_K) {
      CheckMsg msg = new CheckMsg();
      msg.setPass(false);

      msg.setId(TrdgError.DUP_ST.getErrorId());
      msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.stWarning"));
      return msg;
    }

    return null;
  }
}
