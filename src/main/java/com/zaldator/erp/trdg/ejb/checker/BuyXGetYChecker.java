/*
 * Two pre-save checks on the footer lines of trade documents whose module belongs to ce01_trdg and
 * to the buy-X-get-Y transaction list. They reconcile each line's total qty and unitId with its
 * split parts, qty1/unit1Id (paid) and qty2/unit2Id (free), depending on whether the feature is
 * enabled for the document's business entity. resetQty (order 0) recomputes the total from the
 * parts when the feature is enabled. resetFreeQty (order 102) collapses the parts into qty1 when
 * it is disabled, and for three quote-type modules copies qty1 back onto qty when it is enabled.
 * Both edit the footer in place and return null.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.util.BuyXGetYUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

public class BuyXGetYChecker {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true,
      checkOrder = 102)
  public CheckMsg resetFreeQty(SeSaveParam param) {
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")) {
      return null;
    }
    if (MacUtil.isIn(param.getModule(), BuyXGetYUtil.getBgxyTran())) {
      long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
      // With the feature disabled, every line puts its full qty into qty1, sets qty2 to zero, and
      // uses the line unit for both split units.
      if (!BuyXGetYUtil.enableBuyXGetY(beId)) {
        String mainFooterName = param.getModuleInfo().getParam().get("mainFooter");
        if (!StringLib.isEmpty(mainFooterName)) {
          SqlTable footer = param.getSqlEntity().getData(mainFooterName);
          if (footer != null && footer.size() > 0) {
            for (int i = 1; i <= footer.size(); i++) {
              footer.setValue(i, "qty1", footer.getValue(i, "qty"));
              footer.setValue(i, "qty2", 0d);
              footer.setValue(i, "unit1Id", footer.getValue(i, "unitId"));
              footer.setValue(i, "unit2Id", footer.getValue(i, "unitId"));
              // Without QC, in modules an, dn, siso and pi the whole quantity counts as passed and
              // nothing as scrapped.
              if (!TradeUtil.isQCEnabled(beId)) {
                if (MacUtil.isIn(param.getModule(), new String[] {"an", "dn", "siso", "pi"})) {
                  footer.setValue(i, "passQty", footer.getValue(i, "qty"));
                  footer.setValue(i, "passQty1", footer.getValue(i, "qty"));
                  footer.setValue(i, "passQty2", 0);
                  footer.setValue(i, "scrapQty", 0);
                  footer.setValue(i, "scrapQty1", 0);
                  footer.setValue(i, "scrapQty2", 0);
                }
              }

            }
          }
        }
      } else {
        // With the feature enabled, only these modules copy qty1 and unit1Id onto qty and unitId,
        // so qty2 does not count toward the total.
        if (MacUtil.isIn(param.getModule(), new String[] {"uplist", "oldqu", "vqu"})) {
          String mainFooterName = param.getModuleInfo().getParam().get("mainFooter");
          if (!StringLib.isEmpty(mainFooterName)) {
            SqlTable footer = param.getSqlEntity().getData(mainFooterName);
            if (footer != null && footer.size() > 0) {
              for (int rec : footer) {
                footer.setValue(rec, "qty", footer.getValue(rec, "qty1"));
                footer.setValue(rec, "unitId", footer.getValue(rec, "unit1Id"));
              }
            }
          }
        }
      }
    }
    return null;
  }


  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 0)
  public CheckMsg resetQty(SeSaveParam param) {
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")) {
      return null;
    }
    if (MacUtil.isIn(param.getModule(), BuyXGetYUtil.getBgxyTran())) {
      long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
      if (BuyXGetYUtil.enableBuyXGetY(beId)) {
        String mainFooterName = param.getModuleInfo().getParam().get("mainFooter");
        if (!StringLib.isEmpty(mainFooterName)) {
          SqlTable footer = param.getSqlEntity().getData(mainFooterName);
          if (footer != null && footer.size() > 0) {
            // load the unit ratios of the footer products
            SqlTable unitList = StockCheckerUtil.excuteQuery("getProUnitList", beId + "",
                MacXMLUtil.buildXmlString(footer, new String[] {"proId"}));
            if (unitList == null || unitList.size() <= 0) {
              return null;
            }
            // index units by product and unit id
            TableStaticIndexAdapter unitStaticIndex = new TableStaticIndexAdapter(unitList) {

              @Override
              public String getIndexKey() {
                return src.getValueStr(srcRow, "proId") + "^v^"
                    + src.getValueStr(srcRow, "priceId");
              }
            };
            unitStaticIndex.action();

            for (int i = 1; i <= footer.size(); i++) {
              // use system qty decimal to recalculate
              int qtyDeci = TradeUtil.getQtyDecimal(beId, param.getModule());
              Long unitId = footer.getLong(i, "unitId");
              Long unit1Id = footer.getLong(i, "unit1Id");
              Long unit2Id = footer.getLong(i, "unit2Id");
              // Fills empty units before calculating. An empty unit2Id or unit1Id takes unitId. If
              // unit1Id was just filled and both split quantities are zero, qty1 takes qty so the
              // total is kept. An empty unitId then takes unit1Id.
              if (unit2Id == 0 && unitId != 0) {
                unit2Id = unitId;
                footer.setValue(i, "unit2Id", unit2Id);
              }
              if (unit1Id == 0 && unitId != 0) {
                unit1Id = unitId;
                footer.setValue(i, "unit1Id", unit1Id);
                if (footer.getValueNum(i, "qty1") == 0 && footer.getValueNum(i, "qty2") == 0) {
                  footer.setValue(i, "qty1", footer.getValue(i, "qty"));
                }
              }
              if (unitId == 0 && unit1Id != 0) {
                unitId = unit1Id;
                footer.setValue(i, "unitId", unitId);
              }
              // With all three units equal, qty is just the rounded sum. For example, qty1 5 and
              // qty2 1 give 6.
              if (unitId.compareTo(unit1Id) == 0 && unitId.compareTo(unit2Id) == 0) {
                footer.setValue(i, "qty",
                    MathLib.round(
                        (footer.getDouble(i, "qty1") + footer.getDouble(i, "qty2"))
                        , qtyDeci));
              } else if (unitId != 0 && unit1Id != 0 && unit2Id != 0) {
                double ratioN1 = 1;
                double ratioD1 = 1;
                int curIndex1 = unitStaticIndex.seek(footer.getValueStr(i, "proId") + "^v^"
                    + footer.getValueStr(i, "unit1Id"));
                // seek returns a positive row number only when the key is found.
                if (curIndex1 > 0) {
                  ratioN1 = unitList.getInteger(curIndex1, "ratioN");
                  ratioD1 = unitList.getInteger(curIndex1, "ratioD");
                }
                double ratioN2 = 1;
                double ratioD2 = 1;
                int curIndex2 = unitStaticIndex.seek(footer.getValueStr(i, "proId") + "^v^"
                    + footer.getValueStr(i, "unit2Id"));
                if (curIndex2 > 0) {
                  ratioN2 = unitList.getInteger(curIndex2, "ratioN");
                  ratioD2 = unitList.getInteger(curIndex2, "ratioD");
                }
                double ratioN = 1;
                double ratioD = 1;
                int curIndex = unitStaticIndex.seek(footer.getValueStr(i, "proId") + "^v^"
                    + footer.getValueStr(i, "unitId"));
                if (curIndex > 0) {
                  ratioN = unitList.getInteger(curIndex, "ratioN");
                  ratioD = unitList.getInteger(curIndex, "ratioD");
                }
                double ttlqty = footer.getDouble(i, "qty1") * ratioN1 / ratioD1
                    + footer.getDouble(i, "qty2") * ratioN2 / ratioD2;
                footer.setValue(i, "qty", MathLib.round(ttlqty * ratioD / ratioN, qtyDeci));
              }
            }
          }
        }
      }
    }
    return null;
  }

}
