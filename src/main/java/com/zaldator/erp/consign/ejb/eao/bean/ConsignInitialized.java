/*
 * Sets up consignment stock-availability data at server start. contextInitialized first creates
 * the ETD_CO quantity type with its translated messages and its availsourceconf rows, then adds a
 * consignCo choice to the re-delivery option pattern, and, when flag p or q is on, adds qc rows
 * for ETD_CO. The builder methods fill rows of an in-memory availsourceconf table, which
 * saveAvailSourceConfTable then writes in one save. Each step first checks what already exists (no
 * ETD_CO row, no qc row for it), so work already done is skipped on a restart.
 */
package com.zaldator.erp.consign.ejb.eao.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.ErpServerInitialized;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsignInitialized implements ErpServerInitialized {

  /**
   * The order matters: createQcAvailType finds ETD_CO by its code, so on a first start it relies
   * on createAvailType having just inserted it.
   */
  @Override
  public void contextInitialized() {
    createAvailType();
    extendReDeliveryPattern();
    if (SFUtil.isFlagEnable("p") || SFUtil.isFlagEnable("q")) {
      createQcAvailType();
    }
  }

  /**
   * Appends a consignCo item, labelled by a message key, to the trdg_reDeliveryType options and
   * stores the pattern back in patternCache under its own code; the qc re-delivery condition below
   * matches on this same consignCo value.
   */
  private void extendReDeliveryPattern() {

    OptionsPattern pattern = (OptionsPattern) CawGlobal.getPattern("trdg_reDeliveryType");
    OptionItem item = new OptionItem();
    item.setValue("consignCo");
    item.setLabel("ce01_consign.consignmentOrder");
    pattern.getItems().add(item);
    CawCache.putObject("patternCache", pattern.getCode(), pattern);
  }

  private void createAvailType() {

    SqlTableCurdEAO stEAO = new SqlTableCurdEAO();

    //for mess record operation
    SqlTable myMess = stEAO.getEmptyTable("mymess");

    //query result
    StringBuilder sb = new StringBuilder();
    // Three statements run in one batch: the ETD_CO row if it exists, an empty availsourceconf
    // result (1=2 matches nothing) that serves as a blank table with the right columns, and the
    // highest iRev. The size check of 3 guards against a partial result.
    sb.append("select * from qtytype where code in ('ETD_CO')").append(";");
    sb.append("select * from availsourceconf where 1=2").append(";");
    sb.append("select max(iRev) iRev from qtytype where id != 0");
    List<SqlTable> results = CawDs.getSqlResults(sb.toString());
    if (results != null && results.size() == 3) {
      SqlTable qtyType = results.get(0);
      SqlTable availSourceConf = results.get(1);
      int iRev = 0;
      SqlTable rev = results.get(2);
      // Rows are read from index 1, so a one-row result holds its value at row 1; with no usable
      // result iRev stays 0.
      if (rev != null && rev.size() == 1) {
        iRev = ConvertLib.toInteger(rev.getValue(1, "iRev"));
      }

      // ETD_CO is created only when it is absent; if the row exists, the code goes straight to the
      // saves, which then find nothing to write.
      if (qtyType != null && qtyType.size() == 0) {
        Map<String, String> qtyMap = new HashMap<>();
        qtyMap.put("ETD_CO", "ce01_consign.consignETD");
        // The map holds only ETD_CO. Each pass builds one quantity type from the en, zh-TW and
        // zh-CN texts of the message key.
        for (String key : qtyMap.keySet()) {
          String code = "ce01_trdg.qtyType_" + key;
          String en = CawGlobal.getMess("en", qtyMap.get(key));
          String zh_TW = CawGlobal.getMess("zh-TW", qtyMap.get(key));
          String zh_CN = CawGlobal.getMess("zh-CN", qtyMap.get(key));
          // Holds the three translations as a JSON object keyed desc_en, desc_zh-CN and
          // desc_zh-TW.
          String i18nField = "{\"desc_en\": \"" + en + "\", " +
              "\"desc_zh-CN\": \"" + zh_CN + "\", " +
              "\"desc_zh-TW\": \"" + zh_TW + "\"}";
          // Clearing first leaves the fetched table holding only this one row, so each save
          // inserts a single quantity type.
          qtyType.clear();
          int i = qtyType.addRow();
          qtyType.setValue(i, "code", key);
          qtyType.setValue(i, "desc", en);
          qtyType.setValue(i, "iRev", iRev);
          qtyType.setValue(i, "i18nField", i18nField);
          qtyType.setValue(i, "sysUse", 1);
          qtyType.setValue(i, "isStandard", 1);

          List<String> qtyTypeFields = ListLib.newList();
          qtyTypeFields.add("code");
          qtyTypeFields.add("desc");
          qtyTypeFields.add("iRev");
          qtyTypeFields.add("i18nField");
          qtyTypeFields.add("sysUse");
          qtyTypeFields.add("isStandard");
          qtyTypeFields.add("depLocType");
          qtyTypeFields.add("depLoc");

          //create qtyType
          StUpdateParam param = new StUpdateParam();
          param.setTableName("qtytype");
          param.setData(qtyType);
          param.setFields(qtyTypeFields);

          // id stays 0 when the save throws; the check below then skips both the messages and the
          // source rows, so no availsourceconf row points at a type that was never saved.
          Long id = 0L;
          try {
            id = stEAO.save(param);
            // footerKey is the id left-padded with spaces to six characters, e.g. id 42 gives '
            // 42'. The availsourceconf rows build theirs with StringLib.padl in the same way, so
            // the keys line up.
            CawDs.getSqlResult("update qtytype set footerKey = lpad(id, 6, ' ') where id = " + id);
          } catch (SQLException e) {
            CawLog.logException(e);
          }

          //prepare mess data
          if (id != 0L) {
            // Right after addRow, size() is the index of the new row, because rows count from 1.
            myMess.addRow();
            myMess.setValue(myMess.size(), "code", code);
            myMess.setValue(myMess.size(), "en", en);
            myMess.setValue(myMess.size(), "zh-TW", zh_TW);
            myMess.setValue(myMess.size(), "zh-CN", zh_CN);

            //prepare availsourceconf data
            prepareSourceData(id, key, availSourceConf);
          }
        }
      }

      // All collected translations go in one save. The mymess table came from getEmptyTable, so it
      // holds only the rows added above.
      if (myMess.size() > 0) {
        //insert batch
        StUpdateParam param = new StUpdateParam();
        param.setTableName("mymess");
        param.setData(myMess);

        try {
          stEAO.save(param);
        } catch (SQLException e) {
          CawLog.logException(e);
        }
      }

      //create availsourceconf
      saveAvailSourceConfTable(availSourceConf, stEAO);
    }
  }

  /**
   * Writes every collected row to availsourceconf in one save, limited to the listed columns. A
   * null or empty table, e.g. when ETD_CO already existed, writes nothing. Errors are logged and
   * not rethrown, so start-up carries on.
   */
  private void saveAvailSourceConfTable(SqlTable availSourceConf, SqlTableCurdEAO stEAO) {
    if (availSourceConf != null && availSourceConf.size() > 0) {
      List<String> fields = ListLib.newList();
      fields.add("qtyTypeId");
      fields.add("module");
      fields.add("availEffType");
      fields.add("effDate");
      fields.add("expDate");
      fields.add("condFormula");
      fields.add("isSourceTran");
      fields.add("dateTableName");
      fields.add("dateFieldName");
      fields.add("footerTableName");
      fields.add("proFieldName");
      fields.add("unitFieldName");
      fields.add("qtyFieldName");
      fields.add("dualQtyFieldName");
      fields.add("dualUnitFieldName");
      fields.add("lotFieldName");
      fields.add("dDateFieldName");
      fields.add("pproFieldName");
      fields.add("sourceTypeFieldName");
      fields.add("sourceTranFieldName");
      fields.add("sourceLotFieldName");
      fields.add("footerKey");

      //create availsourceconf
      StUpdateParam param = new StUpdateParam();
      param.setTableName("availsourceconf");
      param.setData(availSourceConf);
      param.setFields(fields);

      try {
        stEAO.save(param);
      } catch (SQLException e) {
        CawLog.logException(e);
      }
    }
  }

  /**
   * adds the qc source config for ETD_CO when it is not there yet
   */
  private void createQcAvailType() {

    SqlTableCurdEAO stEAO = new SqlTableCurdEAO();
    //empty availsourceconf table to collect new rows
    SqlTable availSourceConf = CawDs.getSqlResult("select * from availsourceconf where 1=2");

    //ETD
    StringBuilder sb = new StringBuilder();
    // The not exists clause picks ETD_CO only while it has no qc row, so the qc rows are added
    // once; when nothing matches, no row is prepared and the save is skipped.
    sb.append(" select id from qtytype a where a.code in ('ETD_CO')");
    sb.append("  and not exists(select 1 from availsourceconf b where a.id = b.qtyTypeId and b.module in  ('qc')) ");
    SqlTable ETD = CawDs.getSqlResult(sb.toString());
    if (ETD != null && ETD.size() == 1) {
      prepareQcSourceData(ETD.getLong(1, "id"), "ETD_CO", availSourceConf);
    }

    saveAvailSourceConfTable(availSourceConf, stEAO);

  }

  /**
   * prepare qc data
   */
  private void prepareQcSourceData(Long qtyTypeId, String qtyTypeCode, SqlTable availSourceConf) {
    // A null table gives nowhere to collect rows, so nothing is prepared.
    if (availSourceConf == null) {
      return;
    }
    // ETD_CO gets a pair of qc rows: one that decreases availability for qc records sourced from
    // consignCo, and one that increases it for qc records re-delivered as consignCo.
    if (qtyTypeCode.equals("ETD_CO")) {
      int rec = availSourceConf.addRow();
      initQcSourceData(rec, "qc", "consignCo", qtyTypeId, availSourceConf, false);

      rec = availSourceConf.addRow();
      initQcSourceData(rec, "qc", "consignCo", qtyTypeId, availSourceConf, true);
    }

    // The QC_SO&CSN row is added whatever code was passed in, but only when exactly one such type
    // exists.
    SqlTable CSN = CawDs.getSqlResult("select id from qtytype a where a.code in ('QC_SO&CSN')");
    if (CSN != null && CSN.size() == 1) {
      int rec = availSourceConf.addRow();
      createQCourceModuleData(rec, "qc", CSN.getLong(1, "id"), availSourceConf);
    }
  }

  /**
   * reShip picks one of the two rows. false gives availEffType dec and a single qct.sourceType
   * condition. true gives inc, counts failQty in basicUnitId, and requires both qct.reDeliveryType
   * consignCo and qct.reDelivery true, joined by and.
   */
  private void initQcSourceData(int rowIndex, String curModule, String sourceModule, Long qtyTypeId,
                                SqlTable availSourceConf, boolean reShip) {
    String availEffType = "dec";
    if (reShip) {
      availEffType = "inc";
    }
    availSourceConf.setValue(rowIndex, "qtyTypeId", qtyTypeId);
    availSourceConf.setValue(rowIndex, "module", curModule);
    availSourceConf.setValue(rowIndex, "availEffType", availEffType);
    // Empty times are stored for both the effective and the expiry date.
    availSourceConf.setValue(rowIndex, "effDate", DateLib.getEmptyTime());
    availSourceConf.setValue(rowIndex, "expDate", DateLib.getEmptyTime());
    availSourceConf.setValue(rowIndex, "footerKey", StringLib.padl(qtyTypeId + "", 6, ' '));

    // The module's default field names come from TradeUtil first and the reShip branch then
    // overrides the unit and quantity fields, so this order must stay.
    TradeUtil.setDefaultFieldMapping(curModule, rowIndex, availSourceConf, reShip);
    if (reShip) {
      availSourceConf.setValue(rowIndex, "unitFieldName", "basicUnitId");
      availSourceConf.setValue(rowIndex, "qtyFieldName", "failQty");
    }

    JSONObject condObj = new JSONObject();
    JSONArray criteriasList = new JSONArray();
    condObj.put("mode", "and");
    if (!reShip) {
      JSONObject item = new JSONObject();
      item.put("field", "qct.sourceType");
      item.put("operator", "EQUAL");
      item.put("value", sourceModule);
      criteriasList.add(item);
      condObj.put("criterias", criteriasList);
    } else {
      JSONObject item = new JSONObject();
      item.put("field", "qct.reDeliveryType");
      item.put("operator", "EQUAL");
      item.put("value", sourceModule);
      criteriasList.add(item);

      JSONObject item2 = new JSONObject();
      item2.put("field", "qct.reDelivery");
      item2.put("operator", "EQUAL");
      item2.put("value", "true");
      criteriasList.add(item2);

      condObj.put("criterias", criteriasList);
    }
    availSourceConf.setValue(rowIndex, "condFormula", condObj.toJSONString());
  }

  /**
   * init qc source row for consignment orders
   */
  private void createQCourceModuleData(int rowIndex, String module, Long qtyTypeId, SqlTable availSourceConf) {
    // Builds the single inc row for QC_SO&CSN that counts qc records whose sourceType is
    // consignCo, using the qc default field mapping without reShip.
    availSourceConf.setValue(rowIndex, "qtyTypeId", qtyTypeId);
    availSourceConf.setValue(rowIndex, "module", module);
    availSourceConf.setValue(rowIndex, "availEffType", "inc");
    availSourceConf.setValue(rowIndex, "effDate", DateLib.getEmptyTime());
    availSourceConf.setValue(rowIndex, "expDate", DateLib.getEmptyTime());
    availSourceConf.setValue(rowIndex, "footerKey", StringLib.padl(qtyTypeId + "", 6, ' '));

    TradeUtil.setDefaultFieldMapping(module, rowIndex, availSourceConf, false);

    JSONObject condObj = new JSONObject();
    JSONArray criteriasList = new JSONArray();
    condObj.put("mode", "and");

    JSONObject item = new JSONObject();
    item.put("field", "qct.sourceType");
    item.put("operator", "EQUAL");
    item.put("value", "consignCo");
    criteriasList.add(item);
    condObj.put("criterias", criteriasList);

    availSourceConf.setValue(rowIndex, "condFormula", condObj.toJSONString());
  }

  /**
   * ETD_CO gets five module rows; the three modules dn, siso and sret are marked as reShip, and
   * consignCo, the first, is the only source transaction.
   */
  private void prepareSourceData(Long qtyTypeId, String qtyTypeCode, SqlTable availSourceConf) {
    // As in the qc case, a null table leaves nowhere to add rows.
    if (availSourceConf == null) {
      return;
    }
    if (qtyTypeCode.equals("ETD_CO")) {
      String[] moduleList = new String[]{"consignCo", "aso",
          "dn", "siso", "sret"};
      // For ETD_CO the loop yields five rows, with signs from initPreSourceModuleValue: consignCo
      // inc, aso dec, dn dec, siso dec, sret inc.
      for (String module : moduleList) {
        int rec = availSourceConf.addRow();
        initPreSourceModuleValue(rec, module, qtyTypeId, availSourceConf,
            MacUtil.isIn(module, "dn", "siso", "sret"));
        // the order is the source transaction whose quantity the others take away
        availSourceConf.setValue(rec, "isSourceTran", "consignCo".equals(module));
      }
    }

    //CSN
    SqlTable CSN = CawDs.getSqlResult("select id from qtytype a where a.code in ('CSN')");
    // The CSN row is added for any code, once exactly one CSN type exists; it uses the aso module.
    if (CSN != null && CSN.size() == 1) {
      int rec = availSourceConf.addRow();
      createCSNSourceModuleData(rec, "aso", CSN.getLong(1, "id"), availSourceConf);
    }
  }

  /**
   * init aso source row for consignment orders
   */
  private void createCSNSourceModuleData(int rowIndex, String module, Long qtyTypeId, SqlTable availSourceConf) {
    // The CSN row increases availability for aso records whose asot.sourceType is consignCo.
    availSourceConf.setValue(rowIndex, "qtyTypeId", qtyTypeId);
    availSourceConf.setValue(rowIndex, "module", module);
    availSourceConf.setValue(rowIndex, "availEffType", "inc");
    availSourceConf.setValue(rowIndex, "effDate", DateLib.getEmptyTime());
    availSourceConf.setValue(rowIndex, "expDate", DateLib.getEmptyTime());
    availSourceConf.setValue(rowIndex, "footerKey", StringLib.padl(qtyTypeId + "", 6, ' '));

    TradeUtil.setDefaultFieldMapping(module, rowIndex, availSourceConf, false);

    JSONObject condObj = new JSONObject();
    JSONArray criteriasList = new JSONArray();
    condObj.put("mode", "and");

    JSONObject item = new JSONObject();
    item.put("field", "asot.sourceType");
    item.put("operator", "EQUAL");
    item.put("value", "consignCo");
    criteriasList.add(item);
    condObj.put("criterias", criteriasList);

    availSourceConf.setValue(rowIndex, "condFormula", condObj.toJSONString());
  }

  private void initPreSourceModuleValue(int rowIndex, String module, Long qtyTypeId,
                                        SqlTable availSourceConf, boolean reShip) {
    // consignCo and sret increase availability, while aso, dn and siso decrease it; any other
    // module keeps an empty availEffType.
    String availEffType = "";
    if (MacUtil.isIn(module, "consignCo", "sret")) {
      availEffType = "inc";
    } else if (MacUtil.isIn(module, "aso", "dn", "siso")) {
      availEffType = "dec";
    }

    availSourceConf.setValue(rowIndex, "qtyTypeId", qtyTypeId);
    availSourceConf.setValue(rowIndex, "module", module);
    availSourceConf.setValue(rowIndex, "availEffType", availEffType);
    availSourceConf.setValue(rowIndex, "effDate", DateLib.getEmptyTime());
    availSourceConf.setValue(rowIndex, "expDate", DateLib.getEmptyTime());
    availSourceConf.setValue(rowIndex, "footerKey", StringLib.padl(qtyTypeId + "", 6, ' '));

    // setDefaultCond runs after the TradeUtil mapping and writes condFormula for the same row.
    TradeUtil.setDefaultFieldMapping(module, rowIndex, availSourceConf, reShip);
    /**
     * set condFormula default value
     */
    setDefaultCond(module, rowIndex, availSourceConf, reShip);
  }

  /**
   * consignCo requires consigncot.completed false and aso requires asot.sourceType consignCo, both
   * joined by and. dn, siso and sret use or, with consignCo re-delivery criteria added by
   * TradeUtil.setReDeliveryObj against dnt, art or srett respectively.
   */
  private void setDefaultCond(String moduleName, int rowIndex, SqlTable availSourceConf, boolean reShip) {
    JSONObject condObj = new JSONObject();
    JSONArray criteriasList = new JSONArray();

    if (moduleName.equals("consignCo")) {
      condObj.put("mode", "and");

      JSONObject item = new JSONObject();
      item.put("field", "consigncot.completed");
      item.put("operator", "EQUAL");
      item.put("value", "false");
      criteriasList.add(item);
    } else if (moduleName.equals("aso")) {
      condObj.put("mode", "and");

      JSONObject item = new JSONObject();
      item.put("field", "asot.sourceType");
      item.put("operator", "EQUAL");
      item.put("value", "consignCo");
      criteriasList.add(item);
    } else if (MacUtil.isIn(moduleName, "dn", "siso", "sret")) {
      condObj.put("mode", "or");
      String reDeliveryType = "consignCo";
      String tableName = "dnt";
      if ("siso".equals(moduleName)) {
        tableName = "art";
      } else if ("sret".equals(moduleName)) {
        tableName = "srett";
      }
      TradeUtil.setReDeliveryObj(reDeliveryType, tableName, criteriasList);
    }

    // When there are no criteria, as for a module outside these five, condFormula is stored as an
    // empty string rather than as a JSON object with an empty list.
    if (criteriasList.size() == 0) {
      availSourceConf.setValue(rowIndex, "condFormula", "");
    } else {
      condObj.put("criterias", criteriasList);
      availSourceConf.setValue(rowIndex, "condFormula", condObj.toJSONString());
    }
  }
}
