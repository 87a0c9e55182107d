/*
 * Provides static helpers that trading document views use to keep their line (footer) tables and
 * lot tables consistent. They clear a line's product, packing, QC and lot fields, copy
 * descriptions from lookup results, fill product and lot flags from server queries, and spread
 * loaded lot balances over lines or lot rows. Several methods reach the current view controller
 * through WebUtil or the module entity through CawBeanUtil, so they work only while such a
 * controller is active. Lines and their lot rows are tied by the footerKey value, and every
 * deletion or copy of a line's lots goes through that key. A header date change runs
 * chk_header_date, which asks the trading EJB and, when it finds conflicts, hands over to
 * askDelFooter, whose dialog callback either deletes the affected lines and lots or puts the old
 * date back.
 */
package com.zaldator.erp.trdg.bean.view.util;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.CawBeanUtil;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.EventHandler;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StInfo;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.IMacCalcDelegate;
import com.zaldator.erp.trdg.bean.view.IMacCalculateHelper;
import com.zaldator.erp.trdg.interfaces.GeneratedLOT;
import com.zaldator.erp.trdg.interfaces.InterfacesFactory;
import com.zaldator.erp.trdg.interfaces.LoadingOption;
import com.zaldator.erp.trdg.share.interfaces.ITradingHelper;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;
import com.zaldator.erp.trdg.share.interfaces.LoadTradeFooter;
import com.zaldator.erp.trdg.share.interfaces.local.CommonLocal;
import com.zaldator.erp.trdg.share.interfaces.local.QcLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.LotnoUtil;
import com.zaldator.erp.trdg.share.util.OemIcsUtil;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.erp.trdg.share.util.RefCodeUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.component.SelectItem;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.LookupAction;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.component.UIComponent;

/**
 * Holds only static methods and no fields; all state lives in the SqlTables and controllers passed
 * in, or in those reached through WebUtil and CawBeanUtil.
 */
public class TradeBeanUtil {

  /**
   * Returns the first LoadingOption listener on the controller whose accept(sourceType) is true.
   * The listener order therefore decides which one wins when several accept. The result is null
   * when the controller is not an EventHandler, has no such listeners, or none of them accepts.
   */
  public static LoadingOption getLoadingOption(String sourceType, ViewController controller) {

    LoadingOption option = null;

    if (EventHandler.class.isAssignableFrom(controller.getClass())) {

      List<LoadingOption> options = ((EventHandler) controller).getAllListeners(LoadingOption.class);

      if (options != null) {

        for (LoadingOption thisOption : options) {

          if (thisOption.accept(sourceType)) {

            option = thisOption;

            break;
          }
        }
      }
    }
    return option;
  }

  public static void clearProPack(SqlTable footer, int rowIndex) {
    // Resets the packing columns of one row to zero and its packing description to an empty
    // string. Each column is touched only when the table has it, so footers that carry only some
    // packing columns work too.
    String[] fields =
        new String[] {
          "packingUnitId",
          "gw",
          "nw",
          "length",
          "width",
          "height",
          "volume",
          "innerQty",
          "innerUnitId",
          "perCtn",
          "ctn"
        };

    for (String key : fields) {

      if (footer.isFieldExist(key)) {
        footer.setValue(rowIndex, key, 0);
      }
    }

    if (footer.isFieldExist("packingDesc")) {
      footer.setValue(rowIndex, "packingDesc", "");
    }
  }

  public static void clearQcInfo(SqlTable footer, int rowIndex) {
    // Zeroes the pass and scrap quantities, including the numbered 1 and 2 variants, on one row,
    // skipping any column the table lacks.
    String[] fields = new String[] {"scrapQty", "passQty", "scrapQty2", "passQty2", "scrapQty1", "passQty1"};

    for (String key : fields) {

      if (footer.isFieldExist(key)) {
        footer.setValue(rowIndex, key, 0);
      }
    }
  }

  public static void clearBxGyInfo(SqlTable footer, int rowIndex) {
    // Zeroes these five columns on one row wherever the table has them; unit ids are reset to 0
    // like the quantities.
    String[] fields =
        new String[] {
          "unit2Id",
          "qty2",
          "freeQtyPer",
          "unit1Id",
          "qty1",
        };

    for (String key : fields) {

      if (footer.isFieldExist(key)) {
        footer.setValue(rowIndex, key, 0);
      }
    }
  }

  /**
   * Turns one line back into a blank product line and then removes its lot rows from mLotno. The
   * footerKey is read before it is blanked, because the lot deletion at the end matches rows by
   * the old key. Reading it after the reset would match lot rows whose key is empty instead.
   */
  public static void clearMainFooterInfo(
      SqlTable mFooter, SqlTable mLotno, int rowIndex) {
    String footerKey = mFooter.getValueStr(rowIndex, "footerKey");
    // These eight columns are written without an isFieldExist check, so the footer must have all
    // of them; the optional columns below are checked one by one.
    mFooter.setValue(rowIndex, "proId", 0);
    mFooter.setValue(rowIndex, "bDesc", "");
    mFooter.setValue(rowIndex, "dDesc", "");
    mFooter.setValue(rowIndex, "qty", 0);
    mFooter.setValue(rowIndex, "unitId", 0);
    mFooter.setValue(rowIndex, "lot", "");
    mFooter.setValue(rowIndex, "footerKey", "");
    mFooter.setValue(rowIndex, "locId", 0);

    MacBeanUtil.clearI18nField(mFooter, mFooter.getName(), rowIndex);

    if (mFooter.isFieldExist("dualQty")) {
      mFooter.setValue(rowIndex, "dualQty", 0);
    }

    if (mFooter.isFieldExist("dualUnitId")) {
      mFooter.setValue(rowIndex, "dualUnitId", 0);
    }

    if (mFooter.isFieldExist("pproId")) {
      mFooter.setValue(rowIndex, "pproId", 0);
    }

    if (mFooter.isFieldExist("qup")) {
      mFooter.setValue(rowIndex, "qup", 0);
    }

    if (mFooter.isFieldExist("up")) {
      mFooter.setValue(rowIndex, "up", 0);
    }

    if (mFooter.isFieldExist("amt")) {
      mFooter.setValue(rowIndex, "amt", 0);
    }

    if (mFooter.isFieldExist("disc")) {
      mFooter.setValue(rowIndex, "disc", 0);
    }

    if (mFooter.isFieldExist("refCode")) {
      mFooter.setValue(rowIndex, "refCode", "");
    }

    // useLotno and inventoryItem go back to true, not false, so a cleared line counts as a
    // lot-tracked inventory item until a product's flags are copied in again, for example by
    // assignFooterLotno.
    if (mFooter.isFieldExist("useLotno")) {
      mFooter.setValue(rowIndex, "useLotno", true);
    }

    if (mFooter.isFieldExist("inventoryItem")) {
      mFooter.setValue(rowIndex, "inventoryItem", true);
    }
    if (mFooter.isFieldExist("asnId")) {
      mFooter.setValue(rowIndex, "asnId", 0);
    }
    if (mFooter.isFieldExist("asnLot")) {
      mFooter.setValue(rowIndex, "asnLot", "");
    }
    if (mFooter.isFieldExist("soId")) {
      mFooter.setValue(rowIndex, "soId", 0);
    }
    if (mFooter.isFieldExist("soLot")) {
      mFooter.setValue(rowIndex, "soLot", "");
    }
    if (mFooter.isFieldExist("poId")) {
      mFooter.setValue(rowIndex, "poId", 0);
    }
    if (mFooter.isFieldExist("poLot")) {
      mFooter.setValue(rowIndex, "poLot", "");
    }
    if (mFooter.isFieldExist("reDeliveryId")) {
      mFooter.setValue(rowIndex, "reDeliveryId", 0);
    }
    if (mFooter.isFieldExist("reDeliveryType")) {
      mFooter.setValue(rowIndex, "reDeliveryType", "");
    }
    if (mFooter.isFieldExist("reDeliveryLot")) {
      mFooter.setValue(rowIndex, "reDeliveryLot", "");
    }

    // The grouped clear methods run on the same row. clearLotnoInfo here clears lot fields held on
    // the line itself, while the mLotno deletion below handles lots kept in a separate table.
    clearQcInfo(mFooter, rowIndex);
    clearBxGyInfo(mFooter, rowIndex);
    clearProPack(mFooter, rowIndex);
    clearLotnoInfo(mFooter, rowIndex);

    // A null or empty lot table skips the deletion. TableDeleteAdapter removes every row for which
    // condition() returns true, with srcRow being the row under test.
    if (mLotno != null && mLotno.size() > 0) {

      ITableDelete delete =
          new TableDeleteAdapter(mLotno) {

            @Override
            public boolean condition() {
              return mLotno.getValueStr(srcRow, "footerKey").equals(footerKey);
            }
          };

      delete.action();
    }
  }

  public static void efe_mainfooter_desc(
      SqlTable mainTable,
      SqlTable footerTable,
      String footerName,
      int rowIndex,
      SqlTable tarTable,
      int rec) {
    // Passes fromDefault as false, so the language-specific descriptions are copied as well.
    efe_mainfooter_desc(
        mainTable, footerTable, footerName, rowIndex, tarTable, rec, false);
  }

  /**
   * Copies descriptive data from row rec of the lookup result tarTable onto footer row rowIndex.
   * bDesc and dDesc are always overwritten, but refCode is filled only while the footer's own
   * value is empty, so a ref code already on the line survives. With fromDefault true, or with an
   * empty footerName, the i18n descriptions are not copied. Packing is assigned only when
   * mainTable has at least one row.
   */
  public static void efe_mainfooter_desc(
      SqlTable mainTable,
      SqlTable footerTable,
      String footerName,
      int rowIndex,
      SqlTable tarTable,
      int rec,
      boolean fromDefault) {

    // Only the source table's columns are checked here, so when tarTable has bDesc or dDesc the
    // footer is expected to have that column too.
    if (tarTable.isFieldExist("bDesc")) {
      footerTable.setValue(rowIndex, "bDesc", tarTable.getValue(rec, "bDesc"));
    }

    if (tarTable.isFieldExist("dDesc")) {
      footerTable.setValue(rowIndex, "dDesc", tarTable.getValue(rec, "dDesc"));
    }

    if (tarTable.isFieldExist("refCode") && footerTable.isFieldExist("refCode")) {

      if (StringLib.isEmpty(footerTable.getValueStr(rowIndex, "refCode"))) {
        footerTable.setValue(rowIndex, "refCode", tarTable.getValue(rec, "refCode"));
      }
    }

    if (!StringLib.isEmpty(footerName) && !fromDefault) {

      TradeUtil.setI18nDescription(footerName, footerTable, rowIndex, tarTable, rec);
    }

    if (mainTable != null && mainTable.size() > 0) {
      ProPackUtil.assignPropack(mainTable, footerTable, rowIndex, tarTable, rec);
    }

    // Every LoadTradeFooter implementation that MacUtil returns runs after the standard copy, in
    // list order, and can overwrite any value set above.
    List<LoadTradeFooter> interfacesList =
        MacUtil.getAllImplClassInstance(
            "com.zaldator.erp.trdg.share.interfaces.LoadTradeFooter", LoadTradeFooter.class, true);

    for (LoadTradeFooter impl : interfacesList) {
      impl.assign_footer_updesc(footerTable, rowIndex, tarTable, rec);
    }
  }

  /**
   * Returns true for the fixed lot column names listed and for any lot attribute column. For
   * example, "lotno" and "lotnoNumAttr3" give true, while "lot" gives false.
   */
  public static boolean isLotnoControlField(String columnName) {
    boolean flag = false;
    if (MacUtil.isIn(
        columnName,
        new String[] {
          "lotNoTable", "newLotno", "lotNoId", "lotnoOutQty", "lotno", "lotnoLot", "lotnoExpDate"
        })) {
      flag = true;
    } else if (isLotnoAttrField(columnName)) {
      flag = true;
    }
    return flag;
  }

  /**
   * Matches by prefix, so any suffix counts: "lotnoTextAttr1" and "lotnoDateAttrX" both match. A
   * null column name throws on startsWith.
   */
  public static boolean isLotnoAttrField(String columnName) {

    if (columnName.startsWith("lotnoTextAttr")
        || columnName.startsWith("lotnoDateAttr")
        || columnName.startsWith("lotnoNumAttr")
        || columnName.startsWith("lotnoLookupAttr")) {
      return true;
    }

    return false;
  }

  /**
   * Clears the lot reference on one row by setting lotNoId to 0 and lotnoLot to empty. It blanks
   * the lot number text only when the lot must come from existing lots: the business entity
   * enforces sole lot numbers, the row's product does (soleLotno), or the row is not marked as a
   * new lot. For example, with newLotno 1, soleLotno false and no entity rule, a typed lot number
   * is kept.
   */
  public static void clearLotnoInfo(SqlTable lotnoTable, int rowIndex) {
    // newLotno is read before anything is cleared; the value 1 marks a lot the user is creating,
    // and any other value means an existing lot.
    boolean newLotNo = lotnoTable.getInteger(rowIndex, "newLotno") == 1;
    if (lotnoTable.isFieldExist("newLotno")) {
    }
    if (lotnoTable.isFieldExist("lotNoId")) {
      lotnoTable.setValue(rowIndex, "lotNoId", 0);
    }

    if (lotnoTable.isFieldExist("lotnoLot")) {
      lotnoTable.setValue(rowIndex, "lotnoLot", "");
    }

    // beId stays 0 when the current controller is not a FrameController, and checkSoleLotno is
    // then asked about business entity 0.
    Long beId = 0L;

    if (WebUtil.getViewController() instanceof FrameController) {
      beId = ((FrameController) WebUtil.getViewController()).getBeId();
    }

    if (TradeUtil.checkSoleLotno(beId)
        || lotnoTable.getBoolean(rowIndex, "soleLotno")
        || !newLotNo) {

      if (lotnoTable.isFieldExist("lotno")) {

        lotnoTable.setValue(rowIndex, "lotno", "");
      }
    }
  }

  /**
   * Sets lotnoExpDate to tDate plus the product's expiry period. This happens only when the entity
   * uses lot expiry dates, the table has that column and the row has a product. An expiry period
   * of 0 means the lot never expires and stores DateLib.getMaxDate(). Otherwise expDay units of
   * expDayUnit are added to tDate, for example 30 units give tDate plus 30 of that unit.
   */
  public static void calcLotnoExpDate(
      Long beId, Date tDate, SqlTable lotnoTable, int rowIndex) {

    if (TradeUtil.checkUseLotnoExpDate(beId)
        && lotnoTable.isFieldExist("lotnoExpDate")
        && lotnoTable.getLong(rowIndex, "proId") > 0) {

      // The XML holds only the proId of rowIndex, since the row range starts and ends at rowIndex,
      // so one product is queried and its first result row is used.
      SqlTable proInfo =
          ErpQueryUtil.getProInfo(
              beId, MacXMLUtil.buildXmlString(lotnoTable, new String[] {"proId"}, rowIndex, rowIndex));

      if (proInfo != null && proInfo.size() > 0) {

        int expDay = (int) proInfo.getValueNum(1, "expDay");
        String expDayUnit = proInfo.getValueStr(1, "expDayUnit");

        if (expDay == 0) {
          lotnoTable.setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());
        } else {
          lotnoTable.setValue(rowIndex, "lotnoExpDate", DateLib.dateAdd(tDate, expDay, expDayUnit));
        }
      }
    }
  }

  /**
   * Adds eight QC description columns and fills them on every row. qcSetDesc and qcTypeDesc come
   * from a lookup per row. The plan columns come from one search over all qcPlanId values. idMap
   * groups row numbers by plan id, so each plan row returned is written to every row that uses it.
   * For example, rows 1 and 3 with plan 7 give {7: [1, 3]}, and plan 7's values land on both rows.
   */
  public static void appendQcPlanFields(SqlTable myTable) {
    myTable.addField(new SqlTableField("qcMth", String.class));
    myTable.addField(new SqlTableField("samplePlan", String.class));
    myTable.addField(new SqlTableField("qcStandard", String.class));
    myTable.addField(new SqlTableField("qcClass", String.class));
    myTable.addField(new SqlTableField("qcLevel", String.class));
    myTable.addField(new SqlTableField("qcPlanDesc", String.class));
    myTable.addField(new SqlTableField("qcSetDesc", String.class));
    myTable.addField(new SqlTableField("qcTypeDesc", String.class));

    if (myTable.size() > 0) {
      Map<Long, List<Integer>> idMap = new HashMap<Long, List<Integer>>();
      // Every row's plan id is added, so ids can hold duplicates and zeros; the search receives
      // the list as built.
      List<Long> ids = new ArrayList<Long>();
      for (int rec = 1; rec <= myTable.size(); rec++) {
        long planId = myTable.getLong(rec, "qcPlanId");
        ids.add(planId);
        List<Integer> recList = new ArrayList<Integer>();
        if (idMap.containsKey(planId)) {
          recList = idMap.get(planId);
        }
        recList.add(rec);
        idMap.put(planId, recList);
        if (myTable.isFieldExist("qcSetId")) {
          myTable.setValue(
              rec, "qcSetDesc", StLookupLib.getDto("qcset", myTable.getLong(rec, "qcSetId")).getDesc());
        }
        if (myTable.isFieldExist("qcTypeId")) {
          myTable.setValue(
              rec, "qcTypeDesc", StLookupLib.getDto("qctype", myTable.getLong(rec, "qcTypeId")).getDesc());
        }
      }
      if (ids.size() > 0) {
        SqlTable qcPlan = ErpQueryUtil.searchData("qcplan", ids);
        if (qcPlan != null && qcPlan.size() > 0) {
          for (int rec = 1; rec <= qcPlan.size(); rec++) {
            long planId = qcPlan.getLong(rec, "id");
            if (idMap.containsKey(planId)) {
              List<Integer> recList = idMap.get(planId);
              for (Integer index : recList) {
                myTable.setValue(index, "qcPlanDesc", MacUtil.getI18nValueStr(qcPlan, "qcPlan", rec, "desc"));
                myTable.setValue(index, "qcMth", qcPlan.getValue(rec, "qcMth"));
                myTable.setValue(index, "samplePlan", qcPlan.getValue(rec, "samplePlan"));
                myTable.setValue(index, "qcStandard", qcPlan.getValue(rec, "qcStandard"));
                myTable.setValue(index, "qcClass", qcPlan.getValue(rec, "qcClass"));
                myTable.setValue(index, "qcLevel", qcPlan.getValue(rec, "qcLevel"));
                // When a plan's standard, class or level is the code "others" and the matching
                // free-text column is filled, that text replaces the code. "others" with empty
                // text stays as "others".
                if (qcPlan.getValueStr(rec, "qcStandard").equals("others")
                    && !StringLib.isEmpty(qcPlan.getValueStr(rec, "otherQcStd"))) {
                  myTable.setValue(index, "qcStandard", qcPlan.getValue(rec, "otherQcStd"));
                }
                if (qcPlan.getValueStr(rec, "qcClass").equals("others")
                    && !StringLib.isEmpty(qcPlan.getValueStr(rec, "otherQcClass"))) {
                  myTable.setValue(index, "qcClass", qcPlan.getValue(rec, "otherQcClass"));
                }
                if (qcPlan.getValueStr(rec, "qcLevel").equals("others")
                    && !StringLib.isEmpty(qcPlan.getValueStr(rec, "otherQcLvl"))) {
                  myTable.setValue(index, "qcLevel", qcPlan.getValue(rec, "otherQcLvl"));
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Writes a multi-row account lookup into the grid. The first result row fills rowIndex, and each
   * further result first fires the grid's addRow event and then fills the row getNewIndex reports.
   * When the addRow event returns false, that result is skipped rather than written over the
   * previous row. After the fields are set, assignedLookupData lets the table model react to the
   * row.
   */
  public static void assignAccount(
      SqlTable lookupResult, EditTable eTable, int rowIndex, SqlTable discTable) {
    if (lookupResult != null && lookupResult.size() > 0) {
      EditTableModel tableModel = eTable.getModel();
      for (int i = 1; i <= lookupResult.size(); i++) {
        if (i != 1) {
          boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
          if (!flag) {
            continue;
          }
          rowIndex = eTable.getNewIndex();
        }
        discTable.setValue(rowIndex, "accId", lookupResult.getValue(i, "id"));
        if (discTable.isFieldExist("aDesc")) {
          discTable.setValue(rowIndex, "aDesc", MacBeanUtil.getI18nValueStr("chacc", lookupResult, i, "desc"));
        }
        // The settlement method is derived from the account id by MacBeanUtil, after accId and
        // aDesc, so it sees the new account.
        MacBeanUtil.assignSettlemth(discTable, rowIndex, lookupResult.getLong(i, "id"));
        tableModel.assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
      }
    }
  }

  /**
   * Works like assignAccount for settlement-method account lookups. slmId and slmDesc come from
   * result columns under the long prefix path. The description column gets "__lang" appended when
   * settlemth descriptions are language-specific, for example
   * "settlemthAccount.id.paymentAccount.hId.settlemth.desc__lang". The lookup show flags for both
   * lookups are then set on the result row.
   */
  public static void assignSettlemthAccount(
      SqlTable lookupResult, EditTable eTable, SqlTable discTable, int rowIndex, long beId) {
    if (lookupResult != null && lookupResult.size() > 0) {
      EditTableModel tableModel = eTable.getModel();
      for (int i = 1; i <= lookupResult.size(); i++) {
        if (i != 1) {
          boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
          if (!flag) {
            continue;
          }
          rowIndex = eTable.getNewIndex();
        }
        discTable.setValue(rowIndex, "accId", lookupResult.getValue(i, "id"));
        discTable.setValue(rowIndex, "aDesc", MacBeanUtil.getI18nValueStr("chacc", lookupResult, i, "desc"));
        String prefix = "settlemthAccount.id.paymentAccount.hId.settlemth.";
        discTable.setValue(rowIndex, "slmId", lookupResult.getValue(i, prefix + "id"));
        String descName = prefix + "desc";
        if (MessLib.isUseI18n("settlemth", "desc")) {
          descName = descName + "__lang";
        }
        discTable.setValue(rowIndex, "slmDesc", lookupResult.getString(i, descName));
        MacBeanUtil.setLookupShow(true, "settlemthAccount", lookupResult, i);
        MacBeanUtil.setLookupShow(true, "settlemth", lookupResult, i, prefix);

        // accDesc is searched only when the app "ce01_ac" is present. Zero bjmt rows for the
        // account empty accDesc, one row takes its desc, and more than one opens a browse dialog
        // named after the table, "_accDesc_" and the row. A null search result leaves accDesc
        // untouched.
        if (discTable.isFieldExist("accDesc") && AppManager.getApp("ce01_ac") != null) {
          List<FormatCond> conds = ListLib.newList();
          conds.add(ErpQueryUtil.simpleCond("bjmt.chaccId", "=", lookupResult.getValueStr(i, "id")));
          SqlTable bjmResult = ErpQueryUtil.searchWsData(beId, "bjmt", null, conds);
          if (bjmResult != null) {
            if (bjmResult.size() == 0) {
              discTable.setValue(rowIndex, "accDesc", "");
            } else if (bjmResult.size() == 1) {
              discTable.setValue(rowIndex, "accDesc", bjmResult.getValue(1, "bjmt.hId.bjm.desc"));
            } else {
              String dialogName = eTable.getTableName() + "_accDesc_" + rowIndex;
              MacWebUtil.browseData(eTable, "accDesc", "", false, rowIndex, false, "selectStatus", dialogName);
            }
          }
        }
        // Whatever the step above left empty, including when the app is missing or no bjmt row was
        // found, falls back to the account description aDesc.
        if (discTable.isFieldExist("accDesc")) {
          String accDesc = discTable.getString(rowIndex, "accDesc");
          if (StringLib.isEmpty(accDesc)) {
            String aDesc = discTable.getString(rowIndex, "aDesc");
            discTable.setString(rowIndex, "accDesc", aDesc);
          }
        }
        tableModel.assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
      }
    }
  }

  /**
   * Marked deprecated; forwards unchanged to BsFlowUtil.
   */
  @Deprecated
  public static boolean needUseOrigin(String module, String sourceType) {
    return BsFlowUtil.needUseOrigin(module, sourceType);
  }

  public static boolean needUsePriceOrigin(
      String module, String sourceType, long headerFlowTypeId, long sourceFlowTypeId) {
    return TradeUtil.needUsePriceOrigin(module, sourceType, headerFlowTypeId, sourceFlowTypeId);
  }

  public static boolean needUseDescOrigin(
      String module, String sourceType, long headerFlowTypeId, long sourceFlowTypeId) {
    return TradeUtil.needUseDescOrigin(module, sourceType, headerFlowTypeId, sourceFlowTypeId);
  }

  /**
   * Returns true only when the flow item for this module and source type loads discounts or
   * remarks. A missing flow item gives false.
   */
  public static boolean needAskLoadingOption(String module, String sourceType) {

    boolean flag = false;

    BsFlowItem flow = BsFlowUtil.getBsFlowItem(module, sourceType);

    if (flow != null) {
      if (flow.isLoadDisc() || flow.isLoadRemarks()) {
        flag = true;
      }
    }

    return flag;
  }

  /**
   * Returns true when the server's check query for this transaction returns a first row whose cnt
   * is above zero. tranId 0 skips the query and gives false.
   */
  public static boolean chkload(Long beId, Long tranId, String module) {
    if (tranId != 0) {
      SqlTable result = TradeQueryUtil.chkload(beId, tranId, module);
      if (result != null && result.size() > 0 && result.getDouble(1, "cnt") > 0) return true;
    }
    return false;
  }

  public static ArrayList<ComboOption> createSourceList(Long beId, String srcModule) {
    // Uses message codes as labels (useMesscode true); the other form can resolve them to text
    // through CawGlobal.getMess.
    return createSourceList(true, beId, srcModule);
  }

  /**
   * Builds the source-type combo options for srcModule's business flow. Without a configured
   * sourceList, every flow source type whose item passes isFlagPass is offered, in the key set's
   * order. With a list, the listed types are offered in list order when the flow knows them and
   * their SF flag is empty or enabled. No flow, no setting table or no setting row gives an empty
   * list.
   */
  public static ArrayList<ComboOption> createSourceList(
      boolean useMesscode, Long beId, String srcModule) {
    ArrayList<ComboOption> sourceList = new ArrayList<ComboOption>();
    ComboOption option = new ComboOption();

    BsFlow flow = BsFlowCoreUtil.getBsFlow(srcModule);
    SqlTable viewSetting = TradeUtil.getTradeModuleSetting(beId, srcModule);
    if (flow != null && viewSetting != null && viewSetting.size() > 0) {
      String sourceListStr = viewSetting.getValueStr(1, "sourceList");
      if (StringLib.isEmpty(sourceListStr)) {

        // no configured list: offer every source type of the flow that passes
        Set<String> sourceTypeList = flow.getSourceTypeList().keySet();

        for (String sourceType : sourceTypeList) {
          BsFlowItem item = flow.getSourceTypeList().get(sourceType);
          if (item != null && item.isFlagPass()) {
            option = new ComboOption();
            option.setLabel(
                useMesscode ? item.getMess() : CawGlobal.getMess(item.getMess()));
            option.setValue(sourceType);
            option.setType("option");
            sourceList.add(option);
          }
        }

      } else {

        // Entries are split on commas without trimming, so "a, b" looks up " b" and drops it
        // unless the flow has a key with that leading space.
        String[] sourceTypeList = sourceListStr.split(",");
        for (String sourceType : sourceTypeList) {
          BsFlowItem item = flow.getSourceTypeList().get(sourceType);
          if (item != null) {
            if (StringLib.isEmpty(item.getCheckSFFlag())
                || SFUtil.isFlagEnable(item.getCheckSFFlag())) {
              option = new ComboOption();
              option.setLabel(
                  useMesscode ? item.getMess() : CawGlobal.getMess(item.getMess()));
              option.setValue(sourceType);
              option.setType("option");
              sourceList.add(option);
            }
          }
        }
      }
    }
    return sourceList;
  }

  /**
   * Returns defSource from the first module setting row, or an empty string when there is no
   * setting.
   */
  public static String getDefaultSourceType(Long beId, String srcModule) {
    String defSource = "";
    SqlTable viewSetting = TradeUtil.getTradeModuleSetting(beId, srcModule);

    if (viewSetting != null && viewSetting.size() > 0) {
      defSource = viewSetting.getValueStr(1, "defSource");
    }
    return defSource;
  }

  /**
   * Validates a typed lot number. Empty input is accepted before any other check. Otherwise it
   * rejects an existing-lot row (newLotno 0) under a sole-lot rule, text longer than 30 characters
   * (31 fails, 30 passes), and the entity's two reserved lot numbers from getLotnoForNS and
   * getLotnoForPro. component and keyCode are not read.
   */
  public static boolean validLotnoInput(
      UIComponent component, Long beId, String keyCode, SqlTable lotnoTable, int index, String newValue) {
    if (StringLib.isEmpty(newValue)) {
      return true;
    }
    if (lotnoTable.getInteger(index, "newLotno") == 0
        && (TradeUtil.checkSoleLotno(beId) || lotnoTable.getBoolean(index, "soleLotno"))) {
      return false;
    } else if (newValue.length() > 30) {
      return false;
    } else if (newValue.equals(TradeUtil.getLotnoForNS(beId))
        || newValue.equals(TradeUtil.getLotnoForPro(beId))) {
      return false;
    }
    return true;
  }

  /**
   * The lot of a grid row's lot lookup (lotcost, as the view and its listeners decorate it, so that they know the
   * lookup as a lot's) whose lot number is the typed text, as a lookup result of one row; null when it lists none so.
   */
  public static SqlTable findLotno(EditTable eTable, int rowIndex, String lotno) {
    // The parameter starts as a plain lotcost search, and the view controller's lookupParameter
    // adds its conditions as if the lotno column's lookup had been opened in row rowIndex.
    StParameter param = new StParameter();
    param.setStSearch("lotcost");
    WebUtil.getViewController().lookupParameter(new LookupDecorateEvent(eTable.getId(), new LookupAction("lotcost", eTable.getId(), "lotno", rowIndex, param), param));
    SqlTable found = StLookupLib.getStResult(param).getResultTable();
    // A null result or empty typed text skips the loop and gives null. The comparison is exact
    // String.equals, and the first matching row wins.
    for (int rec = 1; found != null && !lotno.isEmpty() && rec <= found.size(); rec++) {
      if (lotno.equals(found.getValueStr(rec, "lotno"))) {
        SqlTable lot = found.genEmptyTable();
        SqlTableLib.copyRow(rec, found, lot);
        return lot;
      }
    }
    return null;
  }

  /**
   * Uses the default column names proId and lotNoId.
   */
  public static SqlTable getLotnoInfo(SqlTable srcTable, Long beId) {

    return getLotnoInfo(srcTable, beId, "proId", "lotNoId");
  }

  /**
   * Returns null for a null or empty source. Otherwise it posts beId and an XML of the two given
   * columns, renamed to proId and lotNoId, to the lotnoInfo web service. The renaming lets callers
   * pass tables that name these columns differently.
   */
  public static SqlTable getLotnoInfo(
      SqlTable srcTable, Long beId, String proId, String lotNoId) {

    if (srcTable == null || srcTable.size() == 0) return null;
    Map<String, String> qeuryParam = new HashMap<String, String>();
    qeuryParam.put("beId", String.valueOf(beId));
    qeuryParam.put(
        "xml", MacXMLUtil.buildXmlString(srcTable, new String[] {proId, lotNoId}, new String[] {"proId", "lotNoId"}));
    return ErpQueryUtil.getWsDataWithQueryParam("erp/trdg/common/lotnoInfo", qeuryParam);
  }

  /**
   * The overloads below fill in defaults: lot column "lot", product column "proId" and no
   * emptyField list, ending in the six-argument form.
   */
  public static boolean checkDupLOT(int rowIndex, SqlTable footer, String myLot) {
    return checkDupLOT(rowIndex, footer, "lot", myLot);
  }

  public static boolean checkDupLOT(
      int rowIndex, SqlTable footer, String lotField, String myLot) {
    return checkDupLOT(rowIndex, footer, lotField, "proId", myLot);
  }

  public static boolean checkDupLOT(
      int rowIndex, SqlTable footer, String lotField, String proField, String myLot) {
    return checkDupLOT(rowIndex, footer, null, lotField, proField, myLot);
  }

  /**
   * Lets TradeUtil decide whether myLot duplicates another row's lot. On a duplicate it shows a
   * message and returns true. For the "anpLot" column the message is built from two message codes
   * instead of the general lot-duplicate one.
   */
  public static boolean checkDupLOT(
      int rowIndex,
      SqlTable footer,
      String[] emptyField,
      String lotField,
      String proField,
      String myLot) {

    if (TradeUtil.checkDupLOT(rowIndex, footer, emptyField, lotField, proField, myLot)) {

      String message = CawGlobal.getMess("ce01_trdg.lotDup");

      if (lotField.equals("anpLot")) {
        message = CawGlobal.getMess("ce01_trdg.anpLot") + CawGlobal.getMess("ce01_core.dup");
      }

      WebUtil.showMessage(message);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns true when the module has no inventory configuration rows, or when tDate falls inside
   * any row's effDate to expDate range, with an empty expDate treated as open-ended. It returns
   * false only when rows exist and none covers tDate. A tDate equal to effDate is not before it,
   * so both range ends count as inside.
   */
  public static boolean chk_inventory_conf(long beId, String moduleName, Date tDate) {

    SqlTable v_stockconf = TradeUtil.getInventoryConfTable(beId, moduleName);

    if (v_stockconf == null || v_stockconf.size() == 0) {

      return true;
    }

    for (int rec = 1; rec <= v_stockconf.size(); rec++) {

      Date expDate = (Date) v_stockconf.getValue(rec, "expDate");

      if (DateLib.isEmptyDate(expDate)) {
        expDate = DateLib.getMaxDate();
      }
      if (tDate.before((Date) v_stockconf.getValue(rec, "effDate"))
          || tDate.after(expDate)) {
        continue;
      } else {
        return true;
      }
    }

    return false;
  }

  /**
   * Collects the distinct (sourceType, sourceId) pairs of the lines. When the module parameter
   * depoAppFooter names an entity table, it also collects that table's distinct (sTranType,
   * sTranId) pairs. With both sets empty it accepts the date at once; otherwise it runs the full
   * check with an empty dialog title.
   */
  public static boolean chk_header_date(
      IMacCalculateHelper parentForm, ValueChangeEvent vce, String footerId) {

    SqlTable myFooter =
        MacSqlTableLib.selectDistinctTable(parentForm.getMainFooter(), new String[] {"sourceType", "sourceId"});

    SqlTable myDepoFooter = null;

    Module module = CawGlobal.getModule(parentForm.getModule());

    if (module != null && module.getParam().containsKey("depoAppFooter")) {

      SqlEntity entity = CawBeanUtil.getModuleEntity();

      if (entity != null) {

        SqlTable depo = entity.getData(module.getParam().get("depoAppFooter"));

        if (depo != null) {

          myDepoFooter =
              MacSqlTableLib.selectDistinctTable(depo, new String[] {"sTranType", "sTranId"});
        }
      }
    }

    if ((myFooter == null || myFooter.size() <= 0) && (myDepoFooter == null || myDepoFooter.size() <= 0)) {
      return true;
    }

    // When only deposit rows exist, a two-column empty table is built so the full check can append
    // the deposit pairs to it.
    if (myFooter == null) {

      myFooter = new SqlTable();

      myFooter.addField(new SqlTableField("sourceType", String.class));
      myFooter.addField(new SqlTableField("sourceId", Long.class));
    }

    return chk_header_date(parentForm, vce, footerId, myFooter, myDepoFooter, "");
  }

  /**
   * Looks the trading CommonEJB up through JNDI. Any exception is logged and null is returned,
   * which chk_header_date treats as "no check possible" and accepts the date.
   */
  public static CommonLocal getTradingCommonEJB() {

    CommonLocal commonLocal = null;

    try {
      commonLocal =
          
              JNDILocator.getInstance().lookupEJB("ce01_trdg/CommonEJB", CommonLocal.class);
    } catch (Exception e) {
      CawLog.logException(e);
    }

    return commonLocal;
  }

  public static boolean chk_header_date(
      IMacCalculateHelper parentForm,
      ValueChangeEvent vce,
      String footerId,
      SqlTable myFooter,
      String dialogTitleMesscode) {

    // Runs the full check without deposit rows.
    return chk_header_date(parentForm, vce, footerId, myFooter, null, dialogTitleMesscode);
  }

  /**
   * Returns true when the new header date is acceptable or cannot be checked. It returns false
   * after showing askDelFooter when lines or lots conflict; the caller must then hold the change,
   * because the dialog callback decides later. myFooter is changed in place: rows are removed and
   * sourceType values are replaced by module names. The EJB receives the remaining source pairs,
   * deposit pairs and lot keys.
   */
  public static boolean chk_header_date(
      IMacCalculateHelper parentForm,
      ValueChangeEvent vce,
      String footerId,
      SqlTable myFooter,
      SqlTable myDepoFooter,
      String dialogTitleMesscode) {

    boolean returnVal = true;

    String module = parentForm.getModule();

    Long tranId = 0L;

    Long beId = parentForm.getBeId();

    // tranId stays 0 when the current controller is not a ModuleController.
    if (WebUtil.getViewController() instanceof ModuleController) {

      tranId = ((ModuleController) WebUtil.getViewController()).getId();
    }

    CommonLocal commonEJB = getTradingCommonEJB();

    if (commonEJB == null) {
      return returnVal;
    }

    // Drops pairs that need no date check: lines not loaded from a document (sourceId 0), sources
    // that map to the flow's skip module, and module pairs listed by isSkipChkDate.
    ITableDelete delete =
        new TableDeleteAdapter(myFooter) {

          @Override
          public boolean condition() {

            return src.getLong(srcRow, "sourceId") == 0
                || BsFlowUtil.getBsFlowModule(module, src.getValueStr(srcRow, "sourceType"))
                    .equals(BsFlowUtil.getBsFlowSkipModule(module))
                || isSkipChkDate(
                    BsFlowUtil.getBsFlowModule(module, src.getValueStr(srcRow, "sourceType")), module);
          }
        };

    delete.action();

    // With no sources left and lots not in use, the date is accepted without calling the EJB. When
    // lots are used, the EJB is still asked so it can check the lots.
    if (myFooter.size() == 0
        && !TradeUtil.getUseLotno(beId)
        && (myDepoFooter == null || myDepoFooter.size() == 0)) {
      return true;
    }

    for (int rec = 1; rec <= myFooter.size(); rec++) {

      // Source types become flow module names before deposit rows are appended; the deposit rows'
      // sTranType is taken as it is.
      myFooter.setValue(
          rec, "sourceType", BsFlowUtil.getBsFlowModule(module, myFooter.getValueStr(rec, "sourceType")));
    }

    if (myDepoFooter != null && myDepoFooter.size() > 0) {

      for (int rec = 1; rec <= myDepoFooter.size(); rec++) {

        int i = myFooter.addRow();

        myFooter.setValue(i, "sourceType", myDepoFooter.getValueStr(rec, "sTranType"));
        myFooter.setValue(i, "sourceId", myDepoFooter.getValueStr(rec, "sTranId"));
      }
    }

    SqlTable myLotno = null;

    SqlTable mLotnoTable = parentForm.getMainLotno();

    // Lot keys come from the separate lot table when the module keeps one, otherwise from the
    // lines when lots are used; in any other case myLotno stays null.
    if (TradeUtil.checkUseLotnoTable(beId, module)) {

      myLotno =
          MacSqlTableLib.selectDistinctTable(mLotnoTable, new String[] {"proId", "lotNoId", "newLotno"});

    } else if (TradeUtil.getUseLotno(beId)) {

      myLotno =
          MacSqlTableLib.selectDistinctTable(
              parentForm.getMainFooter(), new String[] {"proId", "lotNoId", "newLotno"});
    }

    // The event's new value must be a Date; it is sent to the EJB as a string.
    String tDate = DateLib.dateToString((Date) vce.getNewValue());

    List<SqlTable> validResult =
        commonEJB.validHeaderDate(beId, tranId, module, tDate, myFooter, myLotno);

    // && binds tighter than ||, so this is true when fewer than two tables came back, or when both
    // the footer result and the lot result are null or empty.
    if (validResult.size() < 2
        || (validResult.get(0) == null || validResult.get(0).size() <= 0)
            && (validResult.get(1) == null || validResult.get(1).size() <= 0)) {

      return returnVal;
    }

    SqlTable footerTable = validResult.get(0);

    if (footerTable == null) {
      footerTable = new SqlTable();
    }

    SqlTable lotnoTable = validResult.get(1);

    if (lotnoTable == null) {
      lotnoTable = new SqlTable();
    }

    // The EJB's footer and lot results, with nulls replaced by empty tables, become the dialog's
    // lists.
    askDelFooter(
        vce, parentForm, beId, module, footerId, dialogTitleMesscode, footerTable, lotnoTable);

    return false;
  }

  /**
   * Shows the askDelFooter dialog with the conflicting lines and lots. On OK the callback removes
   * the main footer lines whose source matches a conflicting pair, the matching deposit rows, the
   * lot rows of removed lines, and the conflicting lots. It then recalculates the amounts and
   * reloads the grids. On any other close status it writes the old date back into main data row 1
   * and refreshes the date field.
   */
  public static void askDelFooter(
      ValueChangeEvent vce,
      IMacCalculateHelper parentForm,
      Long beId,
      String module,
      String footerId,
      String dialogTitleMesscode,
      SqlTable footerTable,
      SqlTable lotnoTable) {

    String depoAppFooterName = "";

    SqlTable depoAppFooter = null;

    SqlTable mainData = parentForm.getMainData();

    Module myModule = CawGlobal.getModule(parentForm.getModule());

    if (myModule != null && myModule.getParam().containsKey("depoAppFooter")) {

      SqlEntity entity = CawBeanUtil.getModuleEntity();

      if (entity != null) {

        depoAppFooterName = myModule.getParam().get("depoAppFooter");

        depoAppFooter = entity.getData(depoAppFooterName);
      }
    }

    // Final copies so the anonymous callback can use them.
    final SqlTable depoApp = depoAppFooter;

    final String depoAppId = depoAppFooterName;

    CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/askDelFooter.faces", "askDelFooter");

    dialog.addParam("title", dialogTitleMesscode);

    dialog.addParam("mainData", mainData);

    dialog.addParam("footerTable", footerTable);

    dialog.addParam("lotnoTable", lotnoTable);

    dialog.setCallback(
        new DialogCallback() {

          private static final long serialVersionUID = 1L;

          @Override
          public void processAction(CawDialog dialog) {

            if (DialogObject.DialogStatus.OK.equals(dialog.getCloseStatus())) {

              if (parentForm != null) {

                List<String> footerKey = new ArrayList<>();

                ITableStaticIndex footerIndex =
                    new TableStaticIndexAdapter(footerTable) {

                      @Override
                      public String getIndexKey() {

                        // Keys join the parts with "^v^", for example module m and id 42 give
                        // "m^v^42". footerTable already holds module names, so the footer's
                        // sourceType is mapped through getBsFlowModule before each seek.
                        return src.getValueStr(srcRow, "sourceType") + "^v^" + src.getValueStr(srcRow, "sourceId");
                      }
                    };

                footerIndex.action();

                ITableDelete delete =
                    new TableDeleteAdapter(parentForm.getMainFooter()) {

                      @Override
                      public boolean condition() {

                        String sourceType =
                            BsFlowUtil.getBsFlowModule(module, src.getValueStr(srcRow, "sourceType"));

                        int row =
                            footerIndex.seek(sourceType + "^v^" + src.getValueStr(srcRow, "sourceId"));

                        if (row > 0) {

                          // The keys of deleted lines are collected here so their lot rows can be
                          // found after the lines are gone.
                          footerKey.add(src.getValueStr(srcRow, "footerKey"));

                          return true;
                        }

                        return false;
                      }
                    };

                delete.action();

                if (depoApp != null && depoApp.size() > 0) {

                  delete =
                      new TableDeleteAdapter(depoApp) {

                        @Override
                        public boolean condition() {

                          int row =
                              footerIndex.seek(
                                  src.getValueStr(srcRow, "sTranType") + "^v^" + src.getValueStr(srcRow, "sTranId"));

                          if (row > 0) {

                            return true;
                          }

                          return false;
                        }
                      };

                  delete.action();
                }

                // Runs after the footer deletion has filled footerKey; moving it earlier would
                // find no keys and leave orphan lot rows.
                if (TradeUtil.checkUseLotnoTable(beId, module)) {

                  ITableDelete deleteLotno =
                      new TableDeleteAdapter(parentForm.getMainLotno()) {

                        @Override
                        public boolean condition() {

                          return footerKey.contains(src.getValueStr(srcRow, "footerKey"));
                        }
                      };

                  deleteLotno.action();
                }

                // Conflicting lots are keyed proId^v^lotNoId, for example product 5 and lot 11
                // give "5^v^11".
                List<String> lotnoIndex = new ArrayList<>();

                for (int rec = 1; rec <= lotnoTable.size(); rec++) {

                  lotnoIndex.add(
                      lotnoTable.getValueStr(rec, "proId") + "^v^" + lotnoTable.getValueStr(rec, "lotNoId"));
                }

                // In lot-table mode the conflicting lot rows are deleted; otherwise the lines stay
                // and only their lot fields are cleared through clearLotnoInfo.
                if (TradeUtil.checkUseLotnoTable(beId, module)) {

                  delete =
                      new TableDeleteAdapter(parentForm.getMainLotno()) {

                        @Override
                        public boolean condition() {

                          return lotnoIndex.contains(
                              src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "lotNoId"));
                        }
                      };

                  delete.action();

                } else {

                  for (int rec = 1; rec <= parentForm.getMainFooter().size(); rec++) {

                    if (lotnoIndex.contains(
                        parentForm.getMainFooter().getValueStr(rec, "proId")
                            + "^v^"
                            + parentForm.getMainFooter().getValueStr(rec, "lotNoId"))) {
                      clearLotnoInfo(parentForm.getMainFooter(), rec);
                    }
                  }
                }

                // calc_invamt recalculates after rows changed, then the grids named by footerId
                // and by the deposit table are reloaded.
                parentForm.calc_invamt();

                MacWebUtil.reloadEditTable(footerId);

                if (depoApp != null) {
                  MacWebUtil.reloadEditTable(depoAppId);
                }
              }

            } else {

              if (parentForm != null) {

                // On cancel, the previous date goes back into main data row 1, and only the
                // component that raised the event is refreshed.
                parentForm.getMainData().setValue(1, "tDate", vce.getOldValue());

                WebUtil.update(new String[] {vce.getComponent().getId()});
              }
            }
          }
        });

    WebUtil.showDialog(dialog);
  }

  /**
   * The overloads fill in defaults: row 1, lot column "lot" and product column "proId".
   */
  public static void generateLOT(SqlTable footer) {

    generateLOT(1, footer, "lot");
  }

  public static void generateLOT(int rowIndex, SqlTable footer) {

    generateLOT(rowIndex, footer, "lot");
  }

  public static void generateLOT(int rowIndex, SqlTable footer, String lotField) {

    generateLOT(rowIndex, footer, null, lotField, "proId");
  }

  public static void generateLOT(
      int rowIndex, SqlTable footer, String lotField, String codeField) {

    generateLOT(rowIndex, footer, null, lotField, codeField);
  }

  /**
   * Takes the module type and beId from the current module entity; without one they stay "" and 0.
   */
  public static void generateLOT(
      int rowIndex,
      SqlTable footer,
      String[] emptyField,
      String lotField,
      String proField) {

    String module = "";

    Long beId = 0L;

    SqlEntity entity = CawBeanUtil.getModuleEntity();

    if (entity != null) {

      module = entity.getModuleType();

      beId = entity.getMainData().getLong(1, "beId");
    }

    generateLOT(module, beId, rowIndex, footer, emptyField, lotField, proField);
  }

  /**
   * Asks InterfacesFactory for a module-specific GeneratedLOT first. TradeUtil.generateLot is used
   * when there is no implementation or it returns an empty lot. Both receive the footer and row,
   * so they work on the same line.
   */
  public static void generateLOT(
      String module,
      Long beId,
      int rowIndex,
      SqlTable footer,
      String[] emptyField,
      String lotField,
      String proField) {

    GeneratedLOT impl = InterfacesFactory.generatedLot(module);

    String lot = "";

    if (impl != null) {

      lot = impl.generate(module, beId, rowIndex, footer, emptyField, lotField, proField);
    }

    if (StringLib.isEmpty(lot)) {

      lot = TradeUtil.generateLot(module, beId, rowIndex, footer, emptyField, lotField, proField);
    }
  }

  public static void resetPurchaseRefCode(
      StParameter param,
      long beId,
      long refId,
      long curId,
      Date tDate,
      String sourceType,
      long sourceId,
      String sourceLot,
      long proId) {

    // Forwards to RefCodeUtil; setlookupParameter calls it for purchase editors and for documents
    // with a venId.
    RefCodeUtil.resetPurchaseRefCode(
        param, beId, refId, curId, tDate, sourceType, sourceId, sourceLot, proId);
  }

  public static void resetSalesRefCode(
      StParameter param,
      long beId,
      long refId,
      long curId,
      Date tDate,
      String sourceType,
      long sourceId,
      String sourceLot,
      long proId) {

    // Forwards to RefCodeUtil; setlookupParameter calls it for sales editors and for documents
    // with a cusId.
    RefCodeUtil.resetSalesRefCode(
        param, beId, refId, curId, tDate, sourceType, sourceId, sourceLot, proId);
  }

  public static void prepareLotnoInfo(
      Long beId, String module, ModuleController control) {

    // The footer and lot tables are found through the names stored in the controller variables
    // mainFooterName and mainLotnoName.
    SqlTable footer =
        control.getEntity().getData(ConvertLib.toString(control.getVariable("mainFooterName")));

    SqlTable lotno =
        control.getEntity().getData(ConvertLib.toString(control.getVariable("mainLotnoName")));

    prepareLotnoInfo(beId, module, control, footer, lotno);
  }

  /**
   * Combines the distinct product and lot pairs of the lines with every lot row in lot-table mode,
   * and queries lot info for all of them. Lot rows are appended without removing duplicates. For
   * example, lines (5,0) and (5,0) give one row, and lot rows (5,11) and (5,12) add two more.
   */
  public static SqlTable getProInfo(boolean useLotnoTable, long beId, SqlTable footer, SqlTable lotno) {

    SqlTable chkTable =
        MacSqlTableLib.selectDistinctTable(footer, new String[] {"proId", "lotNoId"});

    if (useLotnoTable && lotno != null) {

      // Iterating a SqlTable yields its row numbers.
      for (int rec : lotno) {

        int i = chkTable.addRow();
        chkTable.setValue(i, "proId", lotno.getLong(rec, "proId"));
        chkTable.setValue(i, "lotNoId", lotno.getLong(rec, "lotNoId"));
      }
    }

    return TradeBeanUtil.getLotnoInfo(chkTable, beId);
  }

  /**
   * Prepares lot data for a loaded document. It adds the product flag columns, adds lot columns to
   * the lines or to the lot table, sets the controller variables useLotno and useLotnoTable, and
   * fills the flags and lot info. When the footer is null or the entity does not use lots it
   * returns at once and sets no variables.
   */
  public static void prepareLotnoInfo(
      Long beId, String module, ModuleController control, SqlTable footer, SqlTable lotno) {

    boolean useLotno = TradeUtil.getUseLotno(beId);

    if (footer == null || !useLotno) {
      return;
    }

    addProInfoFields(footer);

    boolean useLotnoTable = TradeUtil.checkUseLotnoTable(beId, module);

    // The useLotno variable also requires the module to be an inventory module or to use lots
    // itself.
    control.setVariable(
        "useLotno",
        TradeUtil.getUseLotno(beId)
            && (TradeUtil.checkInventoryModule(beId, module) || TradeUtil.getUseLotno(module)));

    control.setVariable("useLotnoTable", useLotnoTable);

    // Without a lot table the lot columns live on the lines. With one, the lines get only
    // lotnoOutQty and the lot table gets the lot columns. With a lot table expected but null,
    // neither is added.
    if (!useLotnoTable) {

      addLotnoInfoFields(footer);

    } else if (lotno != null) {

      footer.addField(new SqlTableField("lotnoOutQty", Double.class));

      addLotnoInfoFields(lotno);
    }

    if (footer.size() > 0) {

      SqlTable proInfo = getProInfo(useLotnoTable, beId, footer, lotno);

      if (proInfo != null) {

        if (!useLotnoTable) {

          assignLotnoInfo(footer, proInfo);

        } else {

          // In lot-table mode the lines receive only product-level flags from one row per distinct
          // flag combination, while each lot row gets the full per-lot info.
          SqlTable myTable =
              MacSqlTableLib.selectDistinctTable(
                  proInfo,
                  new String[] {"proId", "useLotno", "soleLotno", "stkMth", "inventoryItem"});

          assignFooterLotno(footer, myTable);

          if (lotno != null && lotno.size() > 0) {

            assignLotnoInfo(lotno, proInfo);
          }
        }
      }
    }
  }

  /**
   * Adds the product flag columns and fills them per product for a table without lot handling; a
   * null footer is left alone.
   */
  public static void prepareProInfo(long beId, SqlTable footer) {

    if (footer == null) {
      return;
    }

    addProInfoFields(footer);

    if (footer.size() > 0) {

      SqlTable proInfo =
          ErpQueryUtil.getProInfo(beId, MacXMLUtil.buildXmlString(footer, new String[] {"proId"}));

      if (proInfo != null) {

        assignFooterLotno(footer, proInfo);
      }
    }
  }

  public static void addProInfoFields(SqlTable footer) {

    footer.addField(new SqlTableField("useLotno", Boolean.class));
    footer.addField(new SqlTableField("inventoryItem", Boolean.class));
    footer.addField(new SqlTableField("soleLotno", Boolean.class));
    footer.addField(new SqlTableField("stkMth", String.class));
  }

  public static void prepareProDualUnitInfo(long beId, SqlTable footer) {
    TradeUtil.prepareProDualUnitInfo(beId, footer);
  }

  public static void addProDualUnitInfoFields(SqlTable footer) {
    TradeUtil.addProDualUnitInfoFields(footer);
  }

  public static void addLotnoInfoFields(SqlTable lotno) {

    LotnoUtil.addLotnoInfoFields(lotno);
  }

  /**
   * Indexes the product info by proId and, for each line whose product is found, copies the four
   * flags where the line has the column. Lines whose product is missing from the info keep their
   * values.
   */
  public static void assignFooterLotno(SqlTable footer, SqlTable proInfo) {

    TableStaticIndexAdapter accStaticIndex =
        new TableStaticIndexAdapter(proInfo) {

          @Override
          public String getIndexKey() {

            return src.getValueStr(srcRow, "proId");
          }
        };

    accStaticIndex.action();

    for (int i = 1; i <= footer.size(); i++) {

      int rec = accStaticIndex.seek(footer.getValueStr(i, "proId"));

      if (rec > 0) {

        if (footer.isFieldExist("useLotno")) {
          footer.setValue(i, "useLotno", proInfo.getValue(rec, "useLotno"));
        }

        if (footer.isFieldExist("soleLotno")) {
          footer.setValue(i, "soleLotno", proInfo.getValue(rec, "soleLotno"));
        }

        if (footer.isFieldExist("stkMth")) {
          footer.setValue(i, "stkMth", proInfo.getValue(rec, "stkMth"));
        }

        if (footer.isFieldExist("inventoryItem")) {
          footer.setValue(i, "inventoryItem", proInfo.getValue(rec, "inventoryItem"));
        }
      }
    }
  }

  public static void assignProDualUnitInfo(SqlTable footer, SqlTable proInfo) {
    TradeUtil.assignProDualUnitInfo(footer, proInfo);
  }

  /**
   * Matches lot rows to the info by proId^v^lotNoId, copies the four product flags, then lets
   * LotnoUtil fill the lot fields from the same info row.
   */
  public static void assignLotnoInfo(SqlTable lotnoTable, SqlTable proInfo) {

    TableStaticIndexAdapter accStaticIndex =
        new TableStaticIndexAdapter(proInfo) {

          @Override
          public String getIndexKey() {

            return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "lotNoId");
          }
        };

    accStaticIndex.action();

    for (int i = 1; i <= lotnoTable.size(); i++) {

      int rec =
          accStaticIndex.seek(
              lotnoTable.getValueStr(i, "proId") + "^v^" + lotnoTable.getValueStr(i, "lotNoId"));

      if (rec > 0) {

        if (lotnoTable.isFieldExist("useLotno")) {
          lotnoTable.setValue(i, "useLotno", proInfo.getValue(rec, "useLotno"));
        }

        if (lotnoTable.isFieldExist("soleLotno")) {
          lotnoTable.setValue(i, "soleLotno", proInfo.getValue(rec, "soleLotno"));
        }

        if (lotnoTable.isFieldExist("stkMth")) {
          lotnoTable.setValue(i, "stkMth", proInfo.getValue(rec, "stkMth"));
        }

        if (lotnoTable.isFieldExist("inventoryItem")) {
          lotnoTable.setValue(i, "inventoryItem", proInfo.getValue(rec, "inventoryItem"));
        }

        assignedLotnoFieldValue(lotnoTable, i, proInfo, rec);
      }
    }
  }

  public static void assignedLotnoFieldValue(
      SqlTable lotnoTable, int rowIndex, SqlTable lotnoInfo, int rec) {

    LotnoUtil.assignedLotnoFieldValue(lotnoTable, rowIndex, lotnoInfo, rec);
  }

  public static void assignedLotnoFieldValue(
      SqlTable lotnoTable, int rowIndex, SqlTable lotnoInfo, int rec, boolean setNewLotno) {

    LotnoUtil.assignedLotnoFieldValue(lotnoTable, rowIndex, lotnoInfo, rec, setNewLotno);
  }

  /**
   * Marked deprecated; uses qtyDeci for the dual quantity as well.
   */
  @Deprecated
  public static SqlTable reCalcLotnoInfo(SqlTable lotnoTable, int qtyDeci) {
    return reCalcLotnoInfo(lotnoTable, qtyDeci, qtyDeci);
  }

  public static SqlTable reCalcLotnoInfo(SqlTable lotnoTable, int qtyDeci, int dualQtyDeci) {

    return LotnoUtil.reCalcLotnoInfo(lotnoTable, qtyDeci, dualQtyDeci);
  }

  /**
   * The stock movements (allstock) whose lots a return line loaded from invoice sourceId may take besides the invoice's
   * own: an invoice loaded from a delivery note / GRN moves no stock, so those of the note behind its lines of the
   * movement's product.
   */
  public static String invoiceNoteStockCond(String sourceType, long sourceId) {

    // Only "siso" and "pi" get an extra condition, using table "art" or "apt" respectively; any
    // other type gives "". For example, ("pi", 9) gives " or exists(select 1 from apt i where
    // i.hId = 9 and ...)". The text starts with " or " and is meant to be appended inside an
    // existing condition, with sourceId written straight into it.
    return MacUtil.isIn(sourceType, "siso", "pi")
        ? " or exists(select 1 from " + (sourceType.equals("siso") ? "art" : "apt") + " i where i.hId = " + sourceId
            + " and i.proId = allstock.proId and i.sourceType = allstock.tranType and i.sourceId = allstock.tranId)"
        : "";
  }

  public static void assignedLotnoInfo(
      int rowIndex,
      IMacCalcDelegate calc,
      String oldFooterKey,
      SqlTable lotnoInfo,
      EditTable eTable) {
    // Uses c_d 1, so quantities keep their sign.
    assignedLotnoInfo(rowIndex, calc, oldFooterKey, lotnoInfo, eTable, 1);
  }

  /**
   * Copies lot balances loaded from a source document onto line rowIndex. lotnoInfo rows match
   * when orderId equals the line's sourceId, footerKey equals oldFooterKey (the source line's key)
   * and proId equals the line's product. If this module keeps a lot table, the line's lot rows are
   * rebuilt with one row per match. If neither module does, the first match fills the line. If
   * only the source does, the first match fills the line and each further match gets its own
   * copied line. c_d multiplies every quantity written.
   */
  public static void assignedLotnoInfo(
      int rowIndex,
      IMacCalcDelegate calc,
      String oldFooterKey,
      SqlTable lotnoInfo,
      EditTable eTable,
      int c_d) {

    // No lot info means nothing to copy, and the existing lots are left as they are.
    if (lotnoInfo == null || lotnoInfo.size() == 0) {

      return;
    }

    SqlTable myFooter = calc.getCalcHelper().getMainFooter();
    SqlTable myLotno = calc.getCalcHelper().getMainLotno();
    Long beId = calc.getCalcHelper().getBeId();
    String moduleName = calc.getCalcHelper().getModule();
    String newFooterKey = myFooter.getValueStr(rowIndex, "footerKey");

    Long sourceId = myFooter.getLong(rowIndex, "sourceId");
    Long proId = myFooter.getLong(rowIndex, "proId");
    Long locId = myFooter.getLong(rowIndex, "locId");

    // Lots are copied only into inventory modules or modules that use lots.
    if (!TradeUtil.checkInventoryModule(beId, moduleName) && !TradeUtil.getUseLotno(moduleName)) {
      return;
    }

    String srcModuleName =
        BsFlowUtil.getBsFlowModule(moduleName, myFooter.getValueStr(rowIndex, "sourceType"));

    boolean useLotnoTable = TradeUtil.checkUseLotnoTable(beId, moduleName);

    boolean useLotnoTable_src = TradeUtil.checkUseLotnoTable(beId, srcModuleName);

    if (useLotnoTable) {

      // The line's current lot rows are removed first, so loading twice does not double them.
      ITableDelete delete =
          new TableDeleteAdapter(myLotno) {

            @Override
            public boolean condition() {

              return src.getValueStr(srcRow, "footerKey").equals(newFooterKey);
            }
          };

      delete.action();

      for (int rec = 1; rec <= lotnoInfo.size(); rec++) {

        if (lotnoInfo.getValue(rec, "orderId").equals(sourceId)
            && lotnoInfo.getValue(rec, "footerKey").equals(oldFooterKey)
            && lotnoInfo.getValue(rec, "proId").equals(proId)) {

          int row = myLotno.addRow();

          myLotno.setValue(row, "newLotno", TradeUtil.getDefNewLotno(beId, moduleName));

          myLotno.setValue(row, "proId", proId);
          myLotno.setValue(row, "locId", locId);

          if (TradeUtil.isMovingModule(moduleName)) {

            myLotno.setValue(row, "alocId", myFooter.getLong(rowIndex, "alocId"));
          }

          myLotno.setValue(row, "footerKey", newFooterKey);

          myLotno.setValue(row, "unitId", lotnoInfo.getValue(rec, "unitId"));

          // When the unit changed, the basic balance is converted: qty = round(qty_basic_bal ×
          // ratioD / ratioN, qty decimals). For example, basic 24 with ratioD 1 and ratioN 12
          // gives 2; otherwise qty_bal is copied as is.
          if (lotnoInfo.getBoolean(rec, "unitChanged")) {

            myLotno.setValue(
                row,
                "qty",
                c_d
                    * MathLib.round(
                        lotnoInfo.getDouble(rec, "qty_basic_bal")
                            * lotnoInfo.getInteger(rec, "ratioD")
                            / lotnoInfo.getInteger(rec, "ratioN"),
                        calc.getCalcHelper().getQtyDecimal()));

          } else {

            myLotno.setValue(row, "qty", c_d * lotnoInfo.getValueNum(rec, "qty_bal"));
          }

          assignedLotnoFieldValue(myLotno, row, lotnoInfo, rec, true);

          myLotno.setValue(row, "dualUnitId", lotnoInfo.getValue(rec, "dualUnitId"));

          if (lotnoInfo.getBoolean(rec, "dualUnitChanged")) {

            myLotno.setValue(
                row,
                "dualQty",
                c_d
                    * MathLib.round(
                        lotnoInfo.getDouble(rec, "dualQty_basic_bal")
                            * lotnoInfo.getInteger(rec, "dualRatioD")
                            / lotnoInfo.getInteger(rec, "dualRatioN"),
                        calc.getCalcHelper().getDualQtyDecimal()));

          } else {

            myLotno.setValue(row, "dualQty", c_d * lotnoInfo.getValueNum(rec, "dualQty_bal"));
          }
        }
      }

      // After the rebuild, the line's lotnoOutQty is recalculated from its new lot rows.
      calc.calc_a_mainfooter_lotnoOutQty(rowIndex);

    } else {

      // Without lot tables on either side, the first matching lot fills the line and the method
      // stops.
      if (!useLotnoTable_src) {

        for (int rec = 1; rec <= lotnoInfo.size(); rec++) {

          if (lotnoInfo.getValue(rec, "orderId").equals(sourceId)
              && lotnoInfo.getValue(rec, "footerKey").equals(oldFooterKey)
              && lotnoInfo.getValue(rec, "proId").equals(proId)) {

            assignedLotnoFieldValue(myFooter, rowIndex, lotnoInfo, rec, true);

            return;
          }
        }

        return;
      }

      // For the line itself, a lot in the line's unit uses its balance directly unless unitChanged
      // is set. A lot in another unit is always converted from the basic balance with the line's
      // fRatio values, for example basic 30 with fRatioD 1 and fRatioN 6 gives 5.
      long unitId = myFooter.getLong(rowIndex, "unitId");

      int count = 1;

      for (int rec = 1; rec <= lotnoInfo.size(); rec++) {

        if (lotnoInfo.getValue(rec, "orderId").equals(sourceId)
            && lotnoInfo.getValue(rec, "footerKey").equals(oldFooterKey)
            && lotnoInfo.getValue(rec, "proId").equals(proId)) {

          if (count == 1) {

            assignedLotnoFieldValue(myFooter, rowIndex, lotnoInfo, rec, true);

            if (lotnoInfo.getValue(rec, "unitId").equals(unitId)) {

              if (lotnoInfo.getBoolean(rec, "unitChanged")) {

                myFooter.setValue(
                    rowIndex,
                    "qty",
                    c_d
                        * MathLib.round(
                            lotnoInfo.getDouble(rec, "qty_basic_bal")
                                * lotnoInfo.getInteger(rec, "fRatioD")
                                / lotnoInfo.getInteger(rec, "fRatioN"),
                            calc.getCalcHelper().getQtyDecimal()));

              } else {

                myFooter.setValue(rowIndex, "qty", c_d * lotnoInfo.getValueNum(rec, "qty_bal"));
              }

              if (lotnoInfo.getBoolean(rec, "dualUnitChanged")) {

                myFooter.setValue(
                    rowIndex,
                    "dualQty",
                    c_d
                        * MathLib.round(
                            lotnoInfo.getDouble(rec, "dualQty_basic_bal")
                                * lotnoInfo.getInteger(rec, "fDualRatioD")
                                / lotnoInfo.getInteger(rec, "fDualRatioN"),
                            calc.getCalcHelper().getDualQtyDecimal()));

              } else {

                myFooter.setValue(rowIndex, "dualQty", c_d * lotnoInfo.getValueNum(rec, "dualQty_bal"));
              }

            } else {

              myFooter.setValue(
                  rowIndex,
                  "qty",
                  c_d
                      * MathLib.round(
                          lotnoInfo.getDouble(rec, "qty_basic_bal")
                              * lotnoInfo.getInteger(rec, "fRatioD")
                              / lotnoInfo.getInteger(rec, "fRatioN"),
                          calc.getCalcHelper().getQtyDecimal()));

              myFooter.setValue(
                  rowIndex,
                  "dualQty",
                  c_d
                      * MathLib.round(
                          lotnoInfo.getDouble(rec, "dualQty_basic_bal")
                              * lotnoInfo.getInteger(rec, "fDualRatioD")
                              / lotnoInfo.getInteger(rec, "fDualRatioN"),
                          calc.getCalcHelper().getDualQtyDecimal()));
            }

          } else {

            // Each further lot gets a new grid line through the addRow event. When the event is
            // refused that lot is skipped, but count still goes up.
            boolean flag =
                (eTable.getModel())
                    .triggerTableEvent(eTable, TableAction.ActionType.addRow);

            if (flag) {

              int index = eTable.getNewIndex();

              SqlTableLib.copyRow(
                  rowIndex,
                  myFooter,
                  myFooter.getFieldsName(),
                  index,
                  myFooter,
                  myFooter.getFieldsName());

              // The copy's key and lot are blanked before generateLOT and genSubFooterkey, so the
              // new line gets its own values instead of sharing the original's key and lots.
              myFooter.setValue(index, "footerKey", "");
              myFooter.setValue(index, "lot", "");

              generateLOT(index, myFooter);

              MacUtil.genSubFooterkey(index, myFooter);

              assignedLotnoFieldValue(myFooter, index, lotnoInfo, rec, true);

              if (lotnoInfo.getValue(rec, "unitId").equals(unitId)) {

                if (lotnoInfo.getBoolean(rec, "unitChanged")) {

                  myFooter.setValue(
                      index,
                      "qty",
                      c_d
                          * MathLib.round(
                              lotnoInfo.getDouble(rec, "qty_basic_bal")
                                  * lotnoInfo.getInteger(rec, "fRatioD")
                                  / lotnoInfo.getInteger(rec, "fRatioN"),
                              calc.getCalcHelper().getQtyDecimal()));

                } else {

                  myFooter.setValue(index, "qty", c_d * lotnoInfo.getValueNum(rec, "qty_bal"));
                }

                if (lotnoInfo.getBoolean(rec, "dualUnitChanged")) {

                  myFooter.setValue(
                      index,
                      "dualQty",
                      c_d
                          * MathLib.round(
                              lotnoInfo.getDouble(rec, "dualQty_basic_bal")
                                  * lotnoInfo.getInteger(rec, "fDualRatioD")
                                  / lotnoInfo.getInteger(rec, "fDualRatioN"),
                              calc.getCalcHelper().getDualQtyDecimal()));

                } else {

                  myFooter.setValue(index, "dualQty", c_d * lotnoInfo.getValueNum(rec, "dualQty_bal"));
                }

              } else {

                myFooter.setValue(
                    index,
                    "qty",
                    c_d
                        * MathLib.round(
                            lotnoInfo.getDouble(rec, "qty_basic_bal")
                                * lotnoInfo.getInteger(rec, "fRatioD")
                                / lotnoInfo.getInteger(rec, "fRatioN"),
                            calc.getCalcHelper().getQtyDecimal()));

                myFooter.setValue(
                    index,
                    "dualQty",
                    c_d
                        * MathLib.round(
                            lotnoInfo.getDouble(rec, "dualQty_basic_bal")
                                * lotnoInfo.getInteger(rec, "fDualRatioD")
                                / lotnoInfo.getInteger(rec, "fDualRatioN"),
                            calc.getCalcHelper().getDualQtyDecimal()));
              }

              calc.calc_a_mainfooter_up(index);
            }
          }

          count++;

          // The original line's price is recalculated after every matched lot, including the ones
          // that produced extra lines.
          calc.calc_a_mainfooter_up(rowIndex);
        }
      }
    }
  }

  /**
   * Returns whether the lines need refreshing after a flow type was chosen. Flow type 0 gives
   * false. When the flow's setting for this target module forbids "pro" lines, those lines are
   * deleted, and the result is true if any were removed. Otherwise the result is true when some
   * line's sourceType followed by "^v^" occurs in srcModuleNames, for example source b in
   * "a^v^b^v^".
   */
  public static boolean checkFlowTypeId(
      Long flowTypeId, String module, String srcModuleNames, SqlTable footer) {

    boolean fireTableChg = false;

    if (flowTypeId == 0) {

      return fireTableChg;
    }

    SqlTable bsFlowSetting = BsFlowUtil.getBsFlowSetting(flowTypeId);

    // A flow without a setting row for this module keeps allowPro true, so no lines are deleted.
    boolean allowPro = true;

    if (bsFlowSetting != null && bsFlowSetting.size() > 0) {

      for (int rec = 1; rec <= bsFlowSetting.size(); rec++) {

        if (bsFlowSetting.getValueStr(rec, "tarModuleName").equals(module)) {

          allowPro = bsFlowSetting.getBoolean(rec, "allowPro");

          break;
        }
      }
    }

    if (!allowPro) {

      int count = footer.size();

      ITableDelete delete =
          new TableDeleteAdapter(footer) {

            @Override
            public boolean condition() {

              return footer.getValueStr(srcRow, "sourceType").equals("pro");
            }
          };

      delete.action();

      if (footer.size() != count) {

        fireTableChg = true;
      }
    }

    if (!fireTableChg && !StringLib.isEmpty(srcModuleNames)) {

      for (int rec = 1; rec <= footer.size(); rec++) {

        String sourceType = footer.getValueStr(rec, "sourceType");

        // This is a substring test, so source "a" also matches inside "xa^v^".
        if (srcModuleNames.contains(sourceType + "^v^")) {

          fireTableChg = true;

          break;
        }
      }
    }

    return fireTableChg;
  }

  public static ArrayList<ComboOption> creatOriginOption(long beId, String module, boolean isPrice) {

    // The shorter overloads pass no controller and no main table, so only the option list is
    // built.
    return creatOriginOption(beId, module, isPrice, null);
  }

  public static ArrayList<ComboOption> creatOriginOption(
      long beId, String module, boolean isPrice, ModuleController control) {

    return creatOriginOption(beId, module, isPrice, control, null);
  }

  /**
   * Builds the price or description origin options from the trading settings. It finds the
   * moduleorigin rows for the module and takes the priceorigin or descorigin rows that share that
   * row's footerKey, sorted by priority. With a controller, it sets the default origin variable
   * and shows the origin field per the display flag, or hides the field when the module has no
   * row. It then stores the options, and a saved origin in the main table replaces the default.
   */
  public static ArrayList<ComboOption> creatOriginOption(
      long beId, String module, boolean isPrice, ModuleController control, SqlTable mainTable) {

    ArrayList<ComboOption> optionList = new ArrayList<ComboOption>();

    Map<String, SqlTable> setting = TradeUtil.getTradingSetting(beId);

    if (setting != null && setting.containsKey("moduleorigin")) {

      SqlTable moduleOrigin = setting.get("moduleorigin");

      String tableName = isPrice ? "priceorigin" : "descorigin";

      boolean flag = false;

      // The loop does not stop at a match, so each moduleorigin row for the same module adds its
      // own options and settings, and the last one's default wins.
      for (int moduleRow = 1; moduleRow <= moduleOrigin.size(); moduleRow++) {

        if (moduleOrigin.getString(moduleRow, "module").equals(module)) {

          flag = true;

          SqlTable originData = setting.get(tableName);

          // A missing origin table ends the search with flag already true, so the field is not
          // hidden but no options are added.
          if (originData == null) {

            break;
          }

          String footerKey = moduleOrigin.getString(moduleRow, "footerKey");

          SqlTable data = originData.genEmptyTable();

          for (int originRow = 1; originRow <= originData.size(); originRow++) {

            if (originData.getString(originRow, "footerKey").equals(footerKey)) {

              int addRow = data.addRow();
              SqlTableLib.copyRow(originRow, originData, addRow, data);
            }
          }

          MacSqlTableLib.changeOrder(data, "priority");

          for (int rec = 1; rec <= data.size(); rec++) {

            String origin = data.getString(rec, "origin");

            ComboOption option = new ComboOption();

            option.setLabel(TradeUtil.getOriginMess(isPrice, module, origin));
            option.setValue(origin);
            option.setType("option");
            optionList.add(option);
          }

          if (control != null) {

            control.setVariable(
                isPrice ? "upOrigin" : "descOrigin",
                moduleOrigin.getString(moduleRow, isPrice ? "defaultPrice" : "defaultDesc"));

            WebUtil.setRendered(
                moduleOrigin.getBoolean(moduleRow, isPrice ? "displayPrice" : "displayDesc"),
                new String[] {isPrice ? "upOrigin" : "descOrigin"});
          }
        }
      }

      if (control != null && !flag) {
        WebUtil.setRendered(false, new String[] {isPrice ? "upOrigin" : "descOrigin"});
      }
    }

    if (control != null) {

      control.setVariable(isPrice ? "upOriginOptions" : "descOriginOptions", optionList);

      // This runs after the default was set, so an origin saved on main row 1 takes precedence
      // over defaultPrice or defaultDesc.
      if (mainTable != null
          && mainTable.size() > 0
          && !mainTable.getString(1, isPrice ? "upOrigin" : "descOrigin").isEmpty()) {
        control.setVariable(
            isPrice ? "upOrigin" : "descOrigin",
            mainTable.getString(1, isPrice ? "upOrigin" : "descOrigin"));
      }
    }

    return optionList;
  }

  /**
   * Lets the source document's LoadDataHelper replace the lookup data for a line. This happens
   * when the line's sourceType maps to a flow item whose module is not the flow's skip module and
   * whose key lookup type equals lookupType. In every other case searchTable comes back unchanged.
   * A footer without sourceType uses the empty source type.
   */
  public static SqlTable load_footer(
      int rowIndex, String lookupType, SqlTable searchTable, ITradingHelper helper) {

    String sourceType = "";
    if (helper.getMainFooter() != null && helper.getMainFooter().isFieldExist("sourceType")) {
      sourceType = helper.getMainFooter().getValueStr(rowIndex, "sourceType");
    }

    LoadDataHelper outHelper = null;

    BsFlowItem item = BsFlowUtil.getBsFlowItem(helper.getModule(), sourceType);

    if (item != null) {

      String sourceModule = item.getModule();

      if (!sourceModule.equals(BsFlowUtil.getBsFlow(helper.getModule()).getSkipModule())) {

        if (lookupType.equals(item.getKeyLookupType())) {

          outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
        }
      }
    }

    if (outHelper != null) {

      return outHelper.getLookupData(lookupType, searchTable, helper);
    }

    return searchTable;
  }

  /**
   * Adds completed = 0, or completed = 1 when the parameter needCompleted is true, whenever the
   * lookup's source table has a completed column. The table is found through search info, then
   * search-table info, then the data dictionary table. Any missing link adds nothing.
   */
  public static void addClosedParameter(String lookupType, StParameter stParam) {

    StSearchInfo searchInfo = CawGlobal.getSearchInfo(lookupType);

    if (searchInfo != null) {

      StInfo stInfo = CawGlobal.getStInfo(searchInfo.getSrcSt());

      if (stInfo != null) {

        DdTable dTable = CawGlobal.getDDTable(stInfo.getTable());

        if (dTable != null) {

          if (dTable.getColumn().containsKey("completed")) {

            String compVal = "0";

            if (ConvertLib.toBoolean(stParam.getParams().get("needCompleted"))) {

              compVal = "1";
            }

            stParam.getAppendConds().add(ErpQueryUtil.simpleCond("completed", "=", compVal));
          }
        }
      }
    }
  }

  /**
   * Acts only when the first extra argument is "refCode", with the second being the row number as
   * text, for example {"refCode", "3"} for row 3. Purchase editors use venId, falling back to
   * asnRefId and then 0. Sales editors use cusId the same way. Any other module uses cusId when
   * the main data has it, else venId. An empty paraList throws on paraList[0], and a non-numeric
   * row number throws in parseInt.
   */
  public static void setlookupParameter(
      long beId, String moduleName, SqlTable mainData, SqlTable mainFooter, StParameter stParam, String... paraList) {

    if (MacUtil.isIn(paraList[0], new String[] {"refCode"})) {

      int index = Integer.parseInt(paraList[1]);

      Date tDate = (Date) mainData.getValue(1, "tDate");
      long proId = mainFooter.getLong(index, "proId");
      long sourceId = mainFooter.getLong(index, "sourceId");
      String sourceType = mainFooter.getString(index, "sourceType");
      String sourceLot = mainFooter.getString(index, "sourceLot");

      if (TradeUtil.isPurchaseEditor(moduleName, beId)) {

        long venId = 0;

        if (mainData.isFieldExist("venId")) {

          venId = mainData.getLong(1, "venId");

        } else if (mainData.isFieldExist("asnRefId")) {

          venId = mainData.getLong(1, "asnRefId");
        }

        resetPurchaseRefCode(
            stParam,
            beId,
            venId,
            mainData.getLong(1, "curId"),
            tDate,
            sourceType,
            sourceId,
            sourceLot,
            proId);

      } else if (TradeUtil.isSalesEditor(moduleName, beId)) {

        long cusId = 0;

        if (mainData.isFieldExist("cusId")) {

          cusId = mainData.getLong(1, "cusId");

        } else if (mainData.isFieldExist("asnRefId")) {

          cusId = mainData.getLong(1, "asnRefId");
        }

        resetSalesRefCode(
            stParam,
            beId,
            cusId,
            mainData.getLong(1, "curId"),
            tDate,
            sourceType,
            sourceId,
            sourceLot,
            proId);

      } else if (mainData.isFieldExist("cusId")) {

        resetSalesRefCode(
            stParam,
            beId,
            mainData.getLong(1, "cusId"),
            mainData.getLong(1, "curId"),
            tDate,
            sourceType,
            sourceId,
            sourceLot,
            proId);

      } else if (mainData.isFieldExist("venId")) {

        resetPurchaseRefCode(
            stParam,
            beId,
            mainData.getLong(1, "venId"),
            mainData.getLong(1, "curId"),
            tDate,
            sourceType,
            sourceId,
            sourceLot,
            proId);
      }
    }
  }

  /**
   * Returns true when the module parameter multiFlowTable names an entity table with at least one
   * row whose tarId is non-zero. It returns false when the module, the parameter or the rows are
   * missing.
   */
  public static boolean chkFlowTable(String moduleName, SqlEntity myEntity) {

    boolean flag = false;

    Module module = CawGlobal.getModule(moduleName);

    if (module != null) {

      if (module.getParam().containsKey("multiFlowTable")) {

        SqlTable flowTable =
            myEntity.getData(module.getParam().get("multiFlowTable"));

        if (flowTable != null && flowTable.size() > 0) {

          for (int rec = 1; rec <= flowTable.size(); rec++) {

            if (flowTable.getLong(rec, "tarId") != 0) {

              return true;
            }
          }
        }
      }
    }

    return flag;
  }

  public static SqlTable addMultiRate(long beId, SqlTable curTable, String tDate) {
    // Uses the column names curId and rate.
    return addMultiRate(beId, curTable, tDate, "curId", "rate");
  }

  /**
   * Adds the rate column if it is missing and fills it in place. beId 0 sets every rate to 1
   * without a query. Otherwise one query returns each currency's openRate against the entity's
   * domestic currency on tDate. Rows whose currency is not in the result keep whatever rate they
   * had.
   */
  public static SqlTable addMultiRate(
      long beId, SqlTable curTable, String tDate, String curField, String rateField) {

    if (!curTable.isFieldExist(rateField)) {
      curTable.addField(new SqlTableField(rateField, Double.class));
    }
    if (beId == 0) {
      for (int i = 1; i <= curTable.size(); i++) {
        curTable.setValue(i, rateField, 1);
      }
      return curTable;
    }
    String curIds =
        MacXMLUtil.buildXmlString(curTable, new String[] {curField}, new String[] {"curId"});
    SqlTable rateInfo = ErpQueryUtil.getRateInfoMulti(curIds, MacUtil.getDomCurId(beId), tDate);
    TableStaticIndexAdapter rateInfoIndex =
        MacUtil.getStaticIndex(rateInfo, new String[] {"curId"});
    for (int i = 1; i <= curTable.size(); i++) {
      int rec = rateInfoIndex.seek(curTable.getValueStr(i, curField));
      if (rec > 0) {
        curTable.setValue(i, rateField, rateInfo.getValue(rec, "openRate"));
      }
    }
    return curTable;
  }

  public static Map<Long, List<String>> getLocQtyTypeMap(long beId) {
    return TradeUtil.getLocQtyTypeMap(beId);
  }

  /**
   * Does nothing when there are no lines or tranId is 0. It indexes the EJB's QC source rows by
   * sourceType^v^sourceId^v^proId^v^sourceLot, a later row replacing an earlier one with the same
   * key. Each line is matched by tranType^v^tranId^v^proId^v^lot, for example "T^v^42^v^5^v^L1",
   * and receives qcId/qcLot and asnId/asnLot. Each pair is written only when the line has both of
   * its columns.
   */
  public static void refreshQcFields(
      long beId, long tranId, String tranType, SqlTable mainFooter) {

    if (mainFooter.size() == 0 || tranId == 0) {
      return;
    }
    QcLocal qcEJB = TrdgEJBLib.getQcEJB();

    if (qcEJB != null) {
      SqlTable myTable = qcEJB.checkQcSource(beId, tranId, tranType);

      if (myTable != null && myTable.size() > 0) {
        Map<String, Integer> keyMap = new HashMap<String, Integer>();
        for (int rec = 1; rec <= myTable.size(); rec++) {
          String key =
              myTable.getValueStr(rec, "sourceType")
                  + "^v^"
                  + myTable.getValueStr(rec, "sourceId")
                  + "^v^"
                  + myTable.getValueStr(rec, "proId")
                  + "^v^"
                  + myTable.getValueStr(rec, "sourceLot");
          keyMap.put(key, rec);
        }

        for (int rec = 1; rec <= mainFooter.size(); rec++) {

          String key =
              tranType
                  + "^v^"
                  + tranId
                  + "^v^"
                  + mainFooter.getValueStr(rec, "proId")
                  + "^v^"
                  + mainFooter.getValueStr(rec, "lot");

          if (keyMap.containsKey(key)) {
            int i = keyMap.get(key);
            if (mainFooter.isFieldExist("qcId") && mainFooter.isFieldExist("qcLot")) {
              mainFooter.setValue(rec, "qcId", myTable.getValue(i, "qcId"));
              mainFooter.setValue(rec, "qcLot", myTable.getValue(i, "qcLot"));
            }
            if (mainFooter.isFieldExist("asnId") && mainFooter.isFieldExist("asnLot")) {
              mainFooter.setValue(rec, "asnId", myTable.getValue(i, "asnId"));
              mainFooter.setValue(rec, "asnLot", myTable.getValue(i, "asnLot"));
            }
          }
        }
      }

      // The EJB returns line row numbers whose QC requirement must not be changed; those rows get
      // qcRequiredDisable true.
      List<Integer> usedList = qcEJB.checkQcRequired(beId, tranId, tranType, mainFooter);

      if (usedList != null && usedList.size() > 0) {
        for (Integer rec : usedList) {
          mainFooter.setValue(rec, "qcRequiredDisable", true);
        }
      }
    }
  }

  public static void genPrqSourceFields(String moduleName, SqlTable footer, int currentIndex) {

    genPrqSourceFields(moduleName, footer, currentIndex, false);
  }

  /**
   * Copies the line's source into the prq source columns. When needSetPrqSource is set, or the
   * source type has no flow item for the module, it also points the line's own source at the
   * flow's skip module with id 0 and an empty lot.
   */
  public static void genPrqSourceFields(
      String moduleName, SqlTable footer, int currentIndex, boolean needSetPrqSource) {
    String sourceType = footer.getValueStr(currentIndex, "sourceType");

    footer.setValue(currentIndex, "prqSourceType", footer.getValue(currentIndex, "sourceType"));
    footer.setValue(currentIndex, "prqSourceId", footer.getValue(currentIndex, "sourceId"));
    footer.setValue(currentIndex, "prqSourceLot", footer.getValue(currentIndex, "sourceLot"));
    BsFlowItem item = BsFlowUtil.getBsFlowItem(moduleName, sourceType);
    if (needSetPrqSource || item == null) {
      footer.setValue(
          currentIndex, "prqSourceType", footer.getValue(currentIndex, "sourceType"));
      footer.setValue(currentIndex, "prqSourceId", footer.getValue(currentIndex, "sourceId"));
      footer.setValue(currentIndex, "prqSourceLot", footer.getValue(currentIndex, "sourceLot"));
      footer.setValue(currentIndex, "sourceType", BsFlowUtil.getBsFlowSkipModule(moduleName));
      footer.setValue(currentIndex, "sourceId", 0);
      footer.setValue(currentIndex, "sourceLot", "");
    }
  }

  /**
   * Excludes location locId itself from the lookup. For a non-zero locId it adds an exists clause
   * that keeps only locations whose location type has the same calcCost as locId's type. For
   * example, locId 8 gives "#loc#.id != 8" plus the clause with l.id = 8, and locId 0 adds only
   * "#loc#.id != 0". The id is written straight into the SQL text, and the same parameter object
   * is returned.
   */
  public static StParameter setLocParameter(StParameter param, Long locId) {

    param.getAppendConds().add(ErpQueryUtil.simpleCond("#loc#.id != " + locId + ""));
    if (locId != 0) {
      param
          .getAppendConds()
          .add(
              ErpQueryUtil.simpleCond(
                  "and exists "
                      + "(select null from loc as l, locType as m, locType as n"
                      + " where l.id = "
                      + locId
                      + " and l.locTypeId = m.id"
                      + " and #loc#.locTypeId = n.id"
                      + " and m.calcCost = n.calcCost )"));
    }
    return param;
  }

  /**
   * Marked deprecated; passes an empty module name.
   */
  @Deprecated
  public static ArrayList<OptionItem> creatPapdSourceOption(long beId) {
    return creatPapdSourceOption(beId, "");
  }

  /**
   * Turns each row of PapdUtil's source list into an option with code as value and labelMess as
   * label, in row order.
   */
  public static ArrayList<OptionItem> creatPapdSourceOption(long beId, String moduleName) {

    SqlTable sourceList = PapdUtil.getAllPapdSource(beId, moduleName);
    ArrayList<OptionItem> optionList = new ArrayList<OptionItem>();
    for (int rowIndex = 1; rowIndex <= sourceList.size(); rowIndex++) {
      String module = sourceList.getString(rowIndex, "code");
      SelectItem option = new SelectItem();
      option.setLabel(sourceList.getValueStr(rowIndex, "labelMess"));
      option.setValue(module);
      ((ArrayList) optionList).add(option);
    }
    return optionList;
  }

  /**
   * Builds options from OemIcsUtil's source list in the same way, with code as value and labelMess
   * as label.
   */
  public static ArrayList<OptionItem> creatOemSourceOption(long beId, String moduleName) {
    SqlTable sourceList = OemIcsUtil.getAllOemSource(beId, moduleName);
    ArrayList<OptionItem> optionList = new ArrayList<OptionItem>();
    for (int rowIndex = 1; rowIndex <= sourceList.size(); rowIndex++) {
      String module = sourceList.getString(rowIndex, "code");
      SelectItem option = new SelectItem();
      option.setLabel(sourceList.getValueStr(rowIndex, "labelMess"));
      option.setValue(module);
      ((ArrayList) optionList).add(option);
    }
    return optionList;
  }

  /**
   * Locks a saved document whose date falls in a closed stock period. It returns when there is no
   * inventory configuration, the document id is 0 or below, or the controller is not a
   * FrameController. For each configuration row it reads the document date from the table and
   * column that row names. When that date lies in the effDate to expDate range and not after the
   * entity's stkClosed date, save, delete, save-and-submit, save-as-change-note and submit are
   * disabled.
   */
  public static void chkStkCloseDate(Long beId, String moduleName, SqlEntity entity) {

    SqlTable v_stockconf = TradeUtil.getInventoryConfTable(beId, moduleName);

    if (v_stockconf == null || v_stockconf.size() == 0) {
      return;
    }
    long tranId = entity.getMainData().getLong(1, "id");
    if (tranId <= 0 || !(WebUtil.getViewController() instanceof FrameController)) {
      return;
    }

    FrameController controller = (FrameController) WebUtil.getViewController();

    for (int rec = 1; rec <= v_stockconf.size(); rec++) {

      // The entity must hold the named table, and the named column must contain a date.
      Date tranDate = (Date)entity.getData(v_stockconf.getString(rec, "dateTableName")).getValue(1, v_stockconf.getString(rec, "dateFieldName"));

      Date expDate = (Date) v_stockconf.getValue(rec, "expDate");

      if (DateLib.isEmptyDate(expDate)) {
        expDate = DateLib.getMaxDate();
      }

      if (tranDate.after(expDate)
          || tranDate.before((Date) v_stockconf.getValue(rec, "effDate"))
          || tranDate.after((Date) MacUtil.getBeGlobalSetting(beId).getValue(1, "stkClosed"))) {
        continue;
      } else {

        // transaction date falls in a closed stock period: lock editing actions
        boolean isFrozen = true;

        ToolbarStatus ts = (ToolbarStatus) controller.getVariable("ToolbarStatus");
        // The new state is ORed with the old one, so an action already disabled stays disabled.
        ts.getSave().setDisable(isFrozen || ts.getSave().isDisable());
        ts.getDelete().setDisable(isFrozen || ts.getDelete().isDisable());
        ts.getSaveAndsubmit().setDisable(isFrozen || ts.getSaveAndsubmit().isDisable());
        ts.getSaveAsChangenote().setDisable(isFrozen || ts.getSaveAsChangenote().isDisable());
        ts.getSubmit().setDisable(isFrozen || ts.getSubmit().isDisable());
      }
    }
  }

  /**
   * Parses the source row's i18n JSON and copies each entry whose key starts with "bDesc_" or
   * "dDesc_" into the same-named column of the demand row. Each prefix is copied only when
   * chkTable uses i18n for that field. For example, {"bDesc_en":"Bolt"} sets bDesc_en to "Bolt".
   * Parse errors are logged, and the demand row keeps its values.
   */
  public static void restoreProI18nField(
      SqlTable demandTable, int index, SqlTable sourceTable, int rec, String chkTable) {
    if (sourceTable.isFieldExist(MessLib.i18nField)) {
      String i18nFieldStr = sourceTable.getString(rec, MessLib.i18nField);
      if (!StringLib.isEmpty(i18nFieldStr)) {
        try {
          JSONObject i18nJObj = JSONObject.parseObject(i18nFieldStr);
          if (i18nJObj != null) {
            Iterator<Map.Entry<String, Object>> iterator = i18nJObj.entrySet().iterator();
            while (iterator.hasNext()) {
              Map.Entry<String, Object> i18nSingleItem = iterator.next();
              String fieldName = i18nSingleItem.getKey();
              Object fieldValue = i18nSingleItem.getValue();
              // check field for bDesc
              if (MessLib.isUseI18n(chkTable, "bDesc")) {
                if (fieldName.startsWith("bDesc_")) {
                  demandTable.setValue(index, fieldName, fieldValue);
                }
              }
              if (MessLib.isUseI18n(chkTable, "dDesc")) {
                if (fieldName.startsWith("dDesc_")) {
                  demandTable.setValue(index, fieldName, fieldValue);
                }
              }
            }
          }
        } catch (Exception e) {
          CawLog.logException(e);
        }
      }
    }
  }

  /**
   * Loads the flow type row with its check flags and id lists, and stores them as the bsFlowChk*
   * controller variables that checkBsFlow reads. When no row comes back, the variables keep their
   * previous values.
   */
  public static void resetBsFlowApplicationCond(ModuleController control, long flowTypeId) {
    long beId = control.getBeId();
    List<Long> idList = new ArrayList<Long>();
    List<String> extraFieldList = new ArrayList<String>();
    idList.add(flowTypeId);
    extraFieldList.add("chkCus");
    extraFieldList.add("cusList");
    extraFieldList.add("chkVen");
    extraFieldList.add("venList");
    extraFieldList.add("chkDocType");
    extraFieldList.add("docTypeList");
    extraFieldList.add("chkStaff");
    extraFieldList.add("staffList");
    extraFieldList.add("chkDept");
    extraFieldList.add("deptList");
    extraFieldList.add("chkVirDept");
    extraFieldList.add("virDeptList");
    SqlTable flowType = ErpQueryUtil.searchData(beId, "bsFLowType", idList, extraFieldList, false);
    if (flowType != null && flowType.size() > 0) {
      control.setVariable("bsFlowChkCus", flowType.getBoolean(1, "chkCus"));
      control.setVariable("bsFlowChkCusList", flowType.getValueStr(1, "cusList"));
      control.setVariable("bsFlowChkVen", flowType.getBoolean(1, "chkVen"));
      control.setVariable("bsFlowChkVenList", flowType.getValueStr(1, "venList"));
      control.setVariable("bsFlowChkDocType", flowType.getBoolean(1, "chkDocType"));
      control.setVariable("bsFlowChkDocTypeList", flowType.getValueStr(1, "docTypeList"));
      control.setVariable("bsFlowChkStaff", flowType.getBoolean(1, "chkStaff"));
      control.setVariable("bsFlowChkStaffList", flowType.getValueStr(1, "staffList"));
      control.setVariable("bsFlowChkDept", flowType.getBoolean(1, "chkDept"));
      control.setVariable("bsFlowChkDeptList", flowType.getValueStr(1, "deptList"));
      control.setVariable("bsFlowChkVirDept", flowType.getBoolean(1, "chkVirDept"));
      control.setVariable("bsFlowChkVirDeptList", flowType.getValueStr(1, "virDeptList"));
    }
  }

  /**
   * Resets only the flags. checkBsFlow reads a list only when its flag is true, so the stale lists
   * stay unused.
   */
  public static void clearBsFlowApplicationCond(ModuleController control) {
    control.setVariable("bsFlowChkCus", false);
    control.setVariable("bsFlowChkVen", false);
    control.setVariable("bsFlowChkDocType", false);
    control.setVariable("bsFlowChkStaff", false);
    control.setVariable("bsFlowChkDept", false);
    control.setVariable("bsFlowChkVirDept", false);
  }

  /**
   * When the main row has a flow type and the changed field's check flag is set, the flow is kept
   * only if the field's value appears in the comma-separated list. For example, with cusList
   * "3,7", cusId 7 keeps the flow and cusId 5 clears it. Clearing resets the flow type,
   * srcModuleNames and the flags, and empties the flow table. Staff, department, virtual
   * department or doc type changes also clear the lines, while customer or vendor changes keep
   * them. resetBsFlowApplicationCond must have run first.
   */
  public static void checkBsFlow(
      String mainTableName,
      SqlTable mainTable,
      String mainFooterName,
      SqlTable mainFooter,
      ModuleController control,
      String sourceField) {

    if (mainTable.isFieldExist("flowTypeId") && mainTable.getLong(1, "flowTypeId") != 0) {

      String chkId = "";
      boolean clearBsFlow = false;
      String chkList = "";
      chkId = mainTable.getValueStr(1, sourceField);
      if ("cusId".equals(sourceField) && ConvertLib.toBoolean(control.getVariable("bsFlowChkCus"))) {
        clearBsFlow = true;
        chkList = ConvertLib.toString(control.getVariable("bsFlowChkCusList"));
      } else if ("venId".equals(sourceField) && ConvertLib.toBoolean(control.getVariable("bsFlowChkVen"))) {
        clearBsFlow = true;
        chkList = ConvertLib.toString(control.getVariable("bsFlowChkVenList"));
      } else if ("staffId".equals(sourceField) && ConvertLib.toBoolean(control.getVariable("bsFlowChkStaff"))) {
        clearBsFlow = true;
        chkList = ConvertLib.toString(control.getVariable("bsFlowChkStaffList"));
      } else if ("cnDeptId".equals(sourceField) && ConvertLib.toBoolean(control.getVariable("bsFlowChkDept"))) {
        clearBsFlow = true;
        chkList = ConvertLib.toString(control.getVariable("bsFlowChkDeptList"));
      } else if ("virDeptId".equals(sourceField) && ConvertLib.toBoolean(control.getVariable("bsFlowChkVirDept"))) {
        clearBsFlow = true;
        chkList = ConvertLib.toString(control.getVariable("bsFlowChkVirDeptList"));
      } else if ("doctypeId".equals(sourceField) && ConvertLib.toBoolean(control.getVariable("bsFlowChkDocType"))) {
        clearBsFlow = true;
        chkList = ConvertLib.toString(control.getVariable("bsFlowChkDocTypeList"));
      }
      if (clearBsFlow) {
        // Ids are compared as exact strings, so a list entry " 7" with a space does not match 7.
        String[] ids = chkList.split(",");
        for (String id : ids) {
          if (id.equals(chkId)) {
            clearBsFlow = false;
            break;
          }
        }
      }
      if (clearBsFlow) {
        mainTable.setValue(1, "flowTypeId", 0L);
        control.setVariable("srcModuleNames", "");
        clearBsFlowApplicationCond(control);
        WebUtil.update(new String[] {mainTableName + "_flowTypeId"});
        TradeWebUtil.clearFlowTable(control.getModule());
        if (MacUtil.isIn(sourceField, new String[] {"staffId", "cnDeptId", "virDeptId", "doctypeId"})) {
          TradeWebUtil.clearMainFooter(mainFooterName, mainFooter, false);
        }
      }
    }
  }

  /**
   * Only these three source and target module pairs skip the header date check; every other pair
   * returns false.
   */
  public static boolean isSkipChkDate(String srcModule, String destModule) {
    if ("oldso".equals(srcModule) && "prqPr".equals(destModule)) {
      return true;
    }
    if ("oldso".equals(srcModule) && "po".equals(destModule)) {
      return true;
    }
    if ("po".equals(srcModule) && "oldso".equals(destModule)) {
      return true;
    }
    return false;
  }


  /**
   * Converts calcQty from calcUnit into unitId through the basic unit: qty = calcQty × ratioN2 /
   * ratioD2 × ratioD / ratioN, rounded to the entity's quantity decimals. For example, 2 of a unit
   * with ratioN 12 and ratioD 1 into a 1/1 unit gives 24. The same unit returns calcQty unrounded.
   * A unit missing from the query result counts as 1/1.
   */
  public static double calcQty(long beId, long unitId, double calcQty, long calcUnit) {
    double qty = 0;
    if (unitId == calcUnit) {
      qty = calcQty;
    } else {
      Map<String, Object> headerParam = new HashMap<String, Object>();
      // The unit ids are written into the condition text sent to the service, and the rows are
      // indexed by id.
      headerParam.put("cond", " id = " + unitId + " or id = " + calcUnit);
      SqlTable price = ErpQueryUtil.getWsDataWithHeaderParam("erp/search/cond/price", headerParam);
      TableStaticIndexAdapter priceStaticIndex =
          new TableStaticIndexAdapter(price) {

            @Override
            public String getIndexKey() {

              return src.getValueStr(srcRow, "id");
            }
          };
      priceStaticIndex.action();

      double ratioN = 1;
      double ratioD = 1;
      int curIndex1 = priceStaticIndex.seek(unitId + "");
      if (curIndex1 > 0) {
        ratioN = price.getInteger(curIndex1, "ratioN");
        ratioD = price.getInteger(curIndex1, "ratioD");
      }

      double ratioN2 = 1;
      double ratioD2 = 1;
      int curIndex2 = priceStaticIndex.seek(calcUnit + "");
      if (curIndex2 > 0) {
        ratioN2 = price.getInteger(curIndex2, "ratioN");
        ratioD2 = price.getInteger(curIndex2, "ratioD");
      }
      qty = MathLib.round(calcQty * ratioN2 * ratioD / ratioD2 / ratioN, TradeUtil.getQtyDecimal(beId));
    }
    return qty;
  }

  /**
   * Adds two quantities in possibly different units and expresses the sum in unitId. When all
   * three units are the same, the two values are simply added and rounded. Otherwise each is
   * converted to basic by ×ratioN/ratioD, summed, then converted back by ×ratioD/ratioN. For
   * example, 1 of a 12/1 unit plus 6 of a 1/1 unit gives basic 18, which in a 12/1 unit is 1.5.
   */
  public static double calcQty(
      long beId, long unitId, double calcQty1, long calcUnit1Id, double calcQty2, long calcUnit2Id) {
    double qty = 0;
    if (unitId == calcUnit1Id && unitId == calcUnit2Id) {
      qty = MathLib.round(calcQty1 + calcQty2, TradeUtil.getQtyDecimal(beId));
    } else {
      Map<String, Object> headerParam = new HashMap<String, Object>();
      headerParam.put("cond", " id = " + unitId + " or id = " + calcUnit1Id + " or id = " + calcUnit2Id);
      SqlTable price = ErpQueryUtil.getWsDataWithHeaderParam("erp/search/cond/price", headerParam);
      TableStaticIndexAdapter priceStaticIndex =
          new TableStaticIndexAdapter(price) {

            @Override
            public String getIndexKey() {

              return src.getValueStr(srcRow, "id");
            }
          };
      priceStaticIndex.action();

      double ratioN = 1;
      double ratioD = 1;
      int curIndex = priceStaticIndex.seek(unitId + "");
      if (curIndex > 0) {
        ratioN = price.getInteger(curIndex, "ratioN");
        ratioD = price.getInteger(curIndex, "ratioD");
      }

      double ratioN1 = 1;
      double ratioD1 = 1;
      int curIndex1 = priceStaticIndex.seek(calcUnit1Id + "");
      if (curIndex1 > 0) {
        ratioN1 = price.getInteger(curIndex1, "ratioN");
        ratioD1 = price.getInteger(curIndex1, "ratioD");
      }

      double ratioN2 = 1;
      double ratioD2 = 1;
      int curIndex2 = priceStaticIndex.seek(calcUnit2Id + "");
      if (curIndex2 > 0) {
        ratioN2 = price.getInteger(curIndex2, "ratioN");
        ratioD2 = price.getInteger(curIndex2, "ratioD");
      }
      qty =
          MathLib.round(
              (calcQty1 * ratioN1 / ratioD1 + calcQty2 * ratioN2 / ratioD2) * ratioD / ratioN,
              TradeUtil.getQtyDecimal(beId));
    }
    return qty;
  }

  /**
   * Batch-generation counterpart of assignedLotnoInfo that works on the tables directly, without a
   * grid or calc delegate. In lot-table mode the line's lot rows are deleted first, even when
   * lotnoInfo is empty. The line's quantity is then spread over the matching lots in order, and
   * the result is stored as JSON in lotnoTableStr. Without a lot table it behaves like
   * assignedLotnoInfo, but extra lines are inserted right after the line.
   */
  public static void assignedBatchGenLotno(
      long beId,
      String moduleName,
      int rowIndex,
      String oldFooterKey,
      SqlTable myFooter,
      SqlTable myLotno,
      SqlTable lotnoInfo,
      int c_d) {
    
    boolean useLotnoTable = TradeUtil.checkUseLotnoTable(beId, moduleName);

    String newFooterKey = myFooter.getValueStr(rowIndex, "footerKey");
    if (useLotnoTable && myLotno!=null) {
      ITableDelete delete =
          new TableDeleteAdapter(myLotno) {

            @Override
            public boolean condition() {

              return src.getValueStr(srcRow, "footerKey").equals(newFooterKey);
            }
          };

      delete.action();
    }

    if (lotnoInfo == null || lotnoInfo.size() == 0) {

      return;
    }

    Long sourceId = myFooter.getLong(rowIndex, "sourceId");
    Long proId = myFooter.getLong(rowIndex, "proId");
    Long locId = myFooter.getLong(rowIndex, "locId");
    int qtyDeci = TradeUtil.getQtyDecimal(beId);
    int dualQtyDeci = TradeUtil.getDualQtyDecimal(beId);
    if (!TradeUtil.checkInventoryModule(beId, moduleName) && !TradeUtil.getUseLotno(moduleName)) {
      return;
    }
    String srcModuleName =
        BsFlowUtil.getBsFlowModule(moduleName, myFooter.getValueStr(rowIndex, "sourceType"));
    boolean useLotnoTable_src = TradeUtil.checkUseLotnoTable(beId, srcModuleName);
    if (useLotnoTable) {
      Map<String, Object> headerParam = new HashMap<String, Object>();
      // The line unit's ratio turns its quantity into the basic unit used to share it over the
      // lots.
      headerParam.put("cond", " id = " + myFooter.getLong(rowIndex, "unitId"));
      SqlTable price = ErpQueryUtil.getWsDataWithHeaderParam("erp/search/cond/price", headerParam);
      double ratio_n = 1;
      double ratio_d = 1;
      if (price != null && price.size() > 0) {
        ratio_n = price.getInteger(1, "ratioN");
        ratio_d = price.getInteger(1, "ratioD");
      }
      // remaining quantity in basic unit, spread over the available lots
      double invqty = c_d * MathLib.round(myFooter.getDouble(rowIndex, "qty") * ratio_n / ratio_d, qtyDeci);
      // The loop stops once the remaining basic quantity is used up. For example, a line of 10 in
      // a 1/1 unit with lots of basic balance 4 and 8 takes all 4 from the first lot, leaving 6,
      // and 6 from the second. With c_d of -1 the starting remainder is not positive, so no lot
      // rows are added.
      for (int rec = 1; rec <= lotnoInfo.size() && !(invqty <= 0); rec++) {
        if (lotnoInfo.getValue(rec, "orderId").equals(sourceId)
            && lotnoInfo.getValue(rec, "footerKey").equals(oldFooterKey)
            && lotnoInfo.getValue(rec, "proId").equals(proId)) {
          int row = myLotno.addRow();
          myLotno.setValue(row, "newLotno", TradeUtil.getDefNewLotno(beId, moduleName));
          myLotno.setValue(row, "proId", proId);
          myLotno.setValue(row, "locId", locId);
          if (TradeUtil.isMovingModule(moduleName)) {
            myLotno.setValue(row, "alocId", myFooter.getLong(rowIndex, "alocId"));
          }
          myLotno.setValue(row, "footerKey", newFooterKey);
          myLotno.setValue(row, "unitId", lotnoInfo.getValue(rec, "unitId"));
          double myQty = lotnoInfo.getValueNum(rec, "qty_bal");
          double myBasicQty = lotnoInfo.getDouble(rec, "qty_basic_bal");
          // A lot that fits completely takes its whole balance. Otherwise the lot takes only the
          // remainder, converted with the lot's ratioD/ratioN, and the remainder becomes 0.
          if (invqty >= myBasicQty) {
            if (lotnoInfo.getBoolean(rec, "unitChanged")) {
              myLotno.setValue(
                  row,
                  "qty",
                  c_d
                      * MathLib.round(
                          myBasicQty * lotnoInfo.getInteger(rec, "ratioD")
                              / lotnoInfo.getInteger(rec, "ratioN"),
                          qtyDeci));
            } else {
              myLotno.setValue(row, "qty", c_d * myQty);
            }
            invqty = MathLib.round(invqty - myBasicQty, qtyDeci);
          } else {
            myLotno.setValue(
                row,
                "qty",
                c_d
                    * MathLib.round(
                        invqty * lotnoInfo.getInteger(rec, "ratioD")
                            / lotnoInfo.getInteger(rec, "ratioN"),
                        qtyDeci));
            invqty = 0;
          }
          assignedLotnoFieldValue(myLotno, row, lotnoInfo, rec, true);
          myLotno.setValue(row, "dualUnitId", lotnoInfo.getValue(rec, "dualUnitId"));
          if (lotnoInfo.getBoolean(rec, "dualUnitChanged")) {
            myLotno.setValue(
                row,
                "dualQty",
                c_d
                    * MathLib.round(
                        lotnoInfo.getDouble(rec, "dualQty_basic_bal")
                            * lotnoInfo.getInteger(rec, "dualRatioD")
                            / lotnoInfo.getInteger(rec, "dualRatioN"),
                        dualQtyDeci));
          } else {
            myLotno.setValue(row, "dualQty", c_d * lotnoInfo.getValueNum(rec, "dualQty_bal"));
          }
        }
      }
      // the line's lots as its lot dialog hands them on (lotnoTableStr), which the generated document's line takes
      SqlTable lineLotno = myLotno.genEmptyTable();
      for (int rec = 1; rec <= myLotno.size(); rec++) {
        if (myLotno.getValueStr(rec, "footerKey").equals(newFooterKey)) {
          SqlTableLib.copyRow(rec, myLotno, lineLotno);
        }
      }
      myFooter.setValue(rowIndex, "lotnoTableStr", SqlTableLib.sqlTable2jsonStr(lineLotno));
    } else {
      if (!useLotnoTable_src) {
        for (int rec = 1; rec <= lotnoInfo.size(); rec++) {
          if (lotnoInfo.getValue(rec, "orderId").equals(sourceId)
              && lotnoInfo.getValue(rec, "footerKey").equals(oldFooterKey)
              && lotnoInfo.getValue(rec, "proId").equals(proId)) {

            assignedLotnoFieldValue(myFooter, rowIndex, lotnoInfo, rec, true);
            return;
          }
        }
        return;
      }
      long unitId = myFooter.getLong(rowIndex, "unitId");
      int count = 1;
      for (int rec = 1; rec <= lotnoInfo.size(); rec++) {
        if (lotnoInfo.getValue(rec, "orderId").equals(sourceId)
            && lotnoInfo.getValue(rec, "footerKey").equals(oldFooterKey)
            && lotnoInfo.getValue(rec, "proId").equals(proId)) {

          if (count == 1) {
            assignedLotnoFieldValue(myFooter, rowIndex, lotnoInfo, rec, true);
            if (lotnoInfo.getValue(rec, "unitId").equals(unitId)) {
              if (lotnoInfo.getBoolean(rec, "unitChanged")) {
                myFooter.setValue(
                    rowIndex,
                    "qty",
                    c_d
                        * MathLib.round(
                            lotnoInfo.getDouble(rec, "qty_basic_bal")
                                * lotnoInfo.getInteger(rec, "fRatioD")
                                / lotnoInfo.getInteger(rec, "fRatioN"),
                            qtyDeci));
              } else {
                myFooter.setValue(rowIndex, "qty", c_d * lotnoInfo.getValueNum(rec, "qty_bal"));
              }
              if (lotnoInfo.getBoolean(rec, "dualUnitChanged")) {
                myFooter.setValue(
                    rowIndex,
                    "dualQty",
                    c_d
                        * MathLib.round(
                            lotnoInfo.getDouble(rec, "dualQty_basic_bal")
                                * lotnoInfo.getInteger(rec, "fDualRatioD")
                                / lotnoInfo.getInteger(rec, "fDualRatioN"),
                            dualQtyDeci));
              } else {
                myFooter.setValue(rowIndex, "dualQty", c_d * lotnoInfo.getValueNum(rec, "dualQty_bal"));
              }
            } else {
              myFooter.setValue(
                  rowIndex,
                  "qty",
                  c_d
                      * MathLib.round(
                          lotnoInfo.getDouble(rec, "qty_basic_bal")
                              * lotnoInfo.getInteger(rec, "fRatioD")
                              / lotnoInfo.getInteger(rec, "fRatioN"),
                          qtyDeci));
              myFooter.setValue(
                  rowIndex,
                  "dualQty",
                  c_d
                      * MathLib.round(
                          lotnoInfo.getDouble(rec, "dualQty_basic_bal")
                              * lotnoInfo.getInteger(rec, "fDualRatioD")
                              / lotnoInfo.getInteger(rec, "fDualRatioN"),
                          dualQtyDeci));
            }
          } else {

            // Extra lines go directly after the original in match order: with rowIndex 4, the
            // second match goes to row 5 and the third to row 6.
            int index = rowIndex + count - 1;

            myFooter.addRow(index);

            SqlTableLib.copyRow(
                rowIndex,
                myFooter,
                myFooter.getFieldsName(),
                index,
                myFooter,
                myFooter.getFieldsName());

            myFooter.setValue(index, "footerKey", "");
            myFooter.setValue(index, "lot", "");

            // The lot is generated before the sub footer key, so the key generation sees the new
            // lot; the batch generation's grid has no lot column (the generated lines get theirs).
            if (myFooter.isFieldExist("lot")) {
              generateLOT(index, myFooter);
            }

            MacUtil.genSubFooterkey(index, myFooter);

            assignedLotnoFieldValue(myFooter, index, lotnoInfo, rec, true);

            if (lotnoInfo.getValue(rec, "unitId").equals(unitId)) {

              if (lotnoInfo.getBoolean(rec, "unitChanged")) {

                myFooter.setValue(
                    index,
                    "qty",
                    c_d
                        * MathLib.round(
                            lotnoInfo.getDouble(rec, "qty_basic_bal")
                                * lotnoInfo.getInteger(rec, "fRatioD")
                                / lotnoInfo.getInteger(rec, "fRatioN"),
                            qtyDeci));
              } else {

                myFooter.setValue(index, "qty", c_d * lotnoInfo.getValueNum(rec, "qty_bal"));
              }

              if (lotnoInfo.getBoolean(rec, "dualUnitChanged")) {

                myFooter.setValue(
                    index,
                    "dualQty",
                    c_d
                        * MathLib.round(
                            lotnoInfo.getDouble(rec, "dualQty_basic_bal")
                                * lotnoInfo.getInteger(rec, "fDualRatioD")
                                / lotnoInfo.getInteger(rec, "fDualRatioN"),
                            dualQtyDeci));
              } else {

                myFooter.setValue(index, "dualQty", c_d * lotnoInfo.getValueNum(rec, "dualQty_bal"));
              }
            } else {

              myFooter.setValue(
                  index,
                  "qty",
                  c_d
                      * MathLib.round(
                          lotnoInfo.getDouble(rec, "qty_basic_bal")
                              * lotnoInfo.getInteger(rec, "fRatioD")
                              / lotnoInfo.getInteger(rec, "fRatioN"),
                          qtyDeci));
              myFooter.setValue(
                  index,
                  "dualQty",
                  c_d
                      * MathLib.round(
                          lotnoInfo.getDouble(rec, "dualQty_basic_bal")
                              * lotnoInfo.getInteger(rec, "fDualRatioD")
                              / lotnoInfo.getInteger(rec, "fDualRatioN"),
                          dualQtyDeci));
            }
          }
          count++;
        }
      }
    }
  }

  /**
   * Limits the lookup to the dual units of the row's product that are not expired.
   */
  public static void addDualUnitParameter(StParameter stParam, SqlTable table, int rec) {

    List<FormatCond> appendConds = stParam.getAppendConds();
    
    appendConds.add(ErpQueryUtil.simpleCond("proDualUnit.hId", "=", table.getLong(rec, "proId") + ""));
    appendConds.add(ErpQueryUtil.simpleCond("proDualUnit.expired", "=", "0"));
  }

}
