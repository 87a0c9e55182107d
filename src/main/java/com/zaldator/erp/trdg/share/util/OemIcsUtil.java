/*
 * Helpers for OEM material planning on trade documents. They check whether OEM mode is on,
 * validate and run the actual-quantity formula on footer lines, and list the modules a BOM can
 * come from. They also find the effective source BOM for a footer line and copy the chosen
 * source's process and material lines onto that line. A caller usually resolves the source type
 * with getSourceBomType, loads candidates with loadEffOemData, and then calls assign_flow_oem_data
 * with the picked source's footer key. Apart from the fixed default formula, the class holds no
 * state.
 */
package com.zaldator.erp.trdg.share.util;

import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.formula.FormulaDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.restful.base.WsType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.udf.FormulaLib;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.http.HttpResponse;

public class OemIcsUtil {

  /**
   * Default formula for actual quantity needed: quantity needed plus wastage percent. With qtyNeed
   * 100 and wastage 5 it gives 100 * (1 + 5 / 100) = 105.
   */
  private static String mDefaultActualQuantityNeededFormula = "@D_QN * (1 + @D_WTG / 100)";

  /**
   * Maps a footer field name to the placeholder token used in formulas. Any other name gives an
   * empty string.
   */
  public static String getFormulaPara(String name) {
    switch (name) {
      case "rqty":
        return "@D_RQTY";
      case "qtyNeed":
        return "@D_QN";
      case "wastage":
        return "@D_WTG";
      default:
        return "";
    }
  }

  /**
   * Both the system flag "m" and the oemIcs setting on the first row of the BE's global settings
   * must be set. A missing or empty settings table gives false.
   */
  public static boolean enableOemIcs(Long beId) {
    if (!SFUtil.isFlagEnable("m")) {
      return false;
    }

    SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
    if (beFile != null && beFile.size() > 0) {
      return beFile.getBoolean(1, "oemIcs");
    }
    return false;
  }

  //check if module[key=oemModule(boolean)] is oem module
  public static boolean isOemModule(String moduleName) {
    // True only when the module exists and its params hold an oemModule entry that converts to
    // true.
    Module module = CawGlobal.getModule(moduleName);
    if (module != null) {
      return module.getParam().containsKey("oemModule") && ConvertLib.toBoolean(module.getParam().get("oemModule"));
    }
    return false;
  }

  /**
   * An empty formula counts as valid, so the line falls back to the default formula in
   * calcActualQtyNeed.
   */
  public static boolean validateFormula(String formula) {
    if (StringLib.isEmpty(formula)) {
      return true;
    }

    // If no JavaScript engine is available, engine is null. The eval call below then throws a
    // NullPointerException, which is caught, so the method returns false.
    ScriptEngineManager mgr = new ScriptEngineManager();
    ScriptEngine engine = mgr.getEngineByName("JavaScript");
    Random randomGenerator = new Random();
    String tempFormula = formula;
    // Each placeholder gets a random integer from 1 to 100, so only the formula's shape is tested.
    // For example, "@D_QN * (1 + @D_WTG / 100)" may become "37 * (1 + 12 / 100)".
    tempFormula = tempFormula.replaceAll("@D_RQTY", randomGenerator.nextInt(100) + 1 + "");
    tempFormula = tempFormula.replaceAll("@D_QN", randomGenerator.nextInt(100) + 1 + "");
    tempFormula = tempFormula.replaceAll("@D_WTG", randomGenerator.nextInt(100) + 1 + "");

    // After the substitution, only digits, dots, operators, parentheses and whitespace may remain.
    // Any leftover name or unknown placeholder fails here, before the script engine ever sees it.
    if (!tempFormula.matches("[0-9.+\\-*/%()\\s]*")) {
      return false;
    }

    // The result must also parse as a double. A syntax error, a non-numeric result or a null
    // result all make it invalid.
    try {
      Double.parseDouble(engine.eval(tempFormula).toString());
    } catch (ScriptException | NumberFormatException | NullPointerException e) {
      return false;
    }
    return true;
  }

  /**
   * rowIndex is 1-based. Outside 1..size nothing changes and true is returned. It returns false
   * only when the formula yields NaN; qtyActualNeed is then left as it was.
   */
  public static boolean calcActualQtyNeed(final SqlTable footer, final int rowIndex) {
    boolean myIsFormulaOk = true;
    if (rowIndex > 0 && rowIndex <= footer.size()) {
      FormulaDto dto = new FormulaDto();
      Map<String, Object> formulaData = new HashMap<>();
      // The footer values go in under the keys QN, WTG and RQTY, while formulas refer to them as
      // @D_QN, @D_WTG and @D_RQTY.
      formulaData.put("QN", footer.getDouble(rowIndex, "qtyNeed"));
      formulaData.put("WTG", footer.getDouble(rowIndex, "wastage"));
      formulaData.put("RQTY", footer.getDouble(rowIndex, "rqty"));
      dto.setData(formulaData);
      dto.setType(FormulaReturnType.NUMBER);
      // A blank formula column on the line uses the default formula. With qtyNeed 50 and wastage
      // 10 the line gets 55.
      if (footer.getString(rowIndex, "formula").isEmpty()) {
        dto.setFormula(mDefaultActualQuantityNeededFormula);
      } else {
        dto.setFormula(footer.getString(rowIndex, "formula"));
      }
      dto.setType(FormulaReturnType.NUMBER);
      double myValue = 0;
      Object value = FormulaLib.run(dto);
      // A NaN result is detected by its string form, because it does not throw.
      if (ConvertLib.toString(value).equals("NaN") == true) {
        myIsFormulaOk = false;
      } else {
        myValue = ConvertLib.toDouble(value);
        // The result is stored rounded to 8 decimal places.
        footer.setValue(rowIndex, "qtyActualNeed", MathLib.round(myValue, 8));
      }
    }
    return myIsFormulaOk;
  }

  /**
   * First it removes every processFooter and matFooter row whose footerKey matches the main footer
   * line. Then it copies in the source rows whose orderId/footerKey index equals sourceFooterkey
   * and re-keys them to the main line. Deleting first means calling it again for the same line
   * replaces the rows instead of doubling them.
   */
  public static void assign_flow_oem_data(SqlTable mainFooter, int mainFooterIndex, String sourceFooterkey, SqlTable processFooter, SqlTable matFooter, SqlTable processFooterData, SqlTable matFooterData) {
    String footerKey = mainFooter.getString(mainFooterIndex, "footerKey");
    // The delete adapter calls condition once for each row of processFooter, with srcRow as the
    // row being tested.
    ITableDelete delete = new TableDeleteAdapter(processFooter) {
      @Override
      public boolean condition() {
        return processFooter.getValueStr(srcRow, "footerKey").equals(footerKey);
      }
    };
    delete.action();

    delete = new TableDeleteAdapter(matFooter) {
      @Override
      public boolean condition() {
        return matFooter.getValueStr(srcRow, "footerKey").equals(footerKey);
      }
    };
    delete.action();

    //expand processFooter and matFooter lines
    if (processFooterData != null && processFooterData.size() > 0) {
      // Material rows are copied only inside this block, so they are never copied when
      // processFooterData is null or empty.
      for (int i = 1; i <= processFooterData.size(); i++) {
        // MacUtil.getIndexStr builds the match key from the row's orderId and footerKey fields,
        // and it is compared with the sourceFooterkey passed in.
        if (MacUtil.getIndexStr(processFooterData, i, new String[] {"orderId", "footerKey"}).equals(sourceFooterkey)) {

          //clone and paste line
          int rowIndex = processFooter.addRow();
          MacUtil.copyRowExceptSys(i, processFooterData, rowIndex, processFooter);
          // Copied rows take the main footer line's key, which links them to that line instead of
          // to the source document.
          processFooter.setValue(rowIndex, "footerKey", footerKey);
        }
      }
      if (matFooterData != null && matFooterData.size() > 0) {
        for (int j = 1; j <= matFooterData.size(); j++) {
          if (MacUtil.getIndexStr(matFooterData, j, new String[] {"orderId", "footerKey"}).equals(sourceFooterkey)) {

            //clone and paste line
            int matRowIndex = matFooter.addRow();
            MacUtil.copyRowExceptSys(j, matFooterData, matRowIndex, matFooter);
            matFooter.setValue(matRowIndex, "footerKey", footerKey);
          }
        }
      }
    }
  }

  //check if module[key=oemBomSource(boolean)] is oemBomSource
  public static boolean oemBomSourceModule(Long beId, String moduleName) {
    // Reads the oemBomSource param of the module. A missing module or param gives false.
    boolean status = false;
    //module.param
    Module module = CawGlobal.getModule(moduleName);

    if (module != null && module.getParam().containsKey("oemBomSource")) {
      return ConvertLib.toBoolean(module.getParam().get("oemBomSource"));
    }

    return status;
  }

  /**
   * Builds the option list of OEM source types. In each row, id and st_id equal the row number.
   * For example, without the ce01_bom flag, oldso gets id 1 and oldqu gets id 2.
   */
  public static SqlTable getAllOemSource(Long beId, String moduleName) {
    SqlTable myTable = new SqlTable();
    myTable.addField(new SqlTableField("id", Long.class));
    myTable.addField(new SqlTableField("code", String.class));
    myTable.addField(new SqlTableField("desc", String.class));
    myTable.addField(new SqlTableField("st_id", Long.class));
    myTable.addField(new SqlTableField("st_code", String.class));
    myTable.addField(new SqlTableField("st_desc", String.class));
    myTable.addField(new SqlTableField("labelMess", String.class));

    // The bom row comes first and is added only when the ce01_bom flag is on, which shifts the ids
    // of the rows after it by one.
    if(MacUtil.getFlag("ce01_bom")) {
      String sourceModule = "bom";
      myTable.addRow();
      // After addRow, size() is the index of the new row, so every setValue below writes to that
      // row.
      myTable.setValue(myTable.size(), "id", myTable.size() );
      myTable.setValue(myTable.size(), "st_id", myTable.size() );
      myTable.setValue(myTable.size(), "code", sourceModule );
      myTable.setValue(myTable.size(), "st_code", sourceModule );
      myTable.setValue(myTable.size(), "desc", CawGlobal.getMess( CawGlobal.getModule( sourceModule ).getMess() ));
      myTable.setValue(myTable.size(), "st_desc", CawGlobal.getMess( CawGlobal.getModule( sourceModule ).getMess() ));
      myTable.setValue(myTable.size(), "labelMess", CawGlobal.getModule( sourceModule ).getMess());
    }

    String sourceModule = "oldso";
    myTable.addRow();
    myTable.setValue(myTable.size(), "id", myTable.size() );
    myTable.setValue(myTable.size(), "st_id", myTable.size() );
    myTable.setValue(myTable.size(), "code", sourceModule );
    myTable.setValue(myTable.size(), "st_code", sourceModule );
    myTable.setValue(myTable.size(), "desc", CawGlobal.getMess( CawGlobal.getModule( sourceModule ).getMess() ));
    myTable.setValue(myTable.size(), "st_desc", CawGlobal.getMess( CawGlobal.getModule( sourceModule ).getMess() ));
    myTable.setValue(myTable.size(), "labelMess", CawGlobal.getModule( sourceModule ).getMess());

    sourceModule = "oldqu";
    myTable.addRow();
    myTable.setValue(myTable.size(), "id", myTable.size() );
    myTable.setValue(myTable.size(), "st_id", myTable.size() );
    myTable.setValue(myTable.size(), "code", sourceModule );
    myTable.setValue(myTable.size(), "st_code", sourceModule );
    myTable.setValue(myTable.size(), "desc", CawGlobal.getMess( CawGlobal.getModule( sourceModule ).getMess() ));
    myTable.setValue(myTable.size(), "st_desc", CawGlobal.getMess( CawGlobal.getModule( sourceModule ).getMess() ));
    myTable.setValue(myTable.size(), "labelMess", CawGlobal.getModule( sourceModule ).getMess());

    // The srcOemIcsType choice, meaning take the source from the footer line's own source
    // transaction, is offered only on oldso documents.
    if(moduleName.equals("oldso")) {
      sourceModule = "srcOemIcsType";
      myTable.addRow();
      myTable.setValue(myTable.size(), "id", myTable.size() );
      myTable.setValue(myTable.size(), "st_id", myTable.size() );
      myTable.setValue(myTable.size(), "code", sourceModule );
      myTable.setValue(myTable.size(), "st_code", sourceModule );
      myTable.setValue(myTable.size(), "desc", CawGlobal.getMess( "ce01_core.sourceTransaction" ));
      myTable.setValue(myTable.size(), "st_desc", CawGlobal.getMess( "ce01_core.sourceTransaction" ));
      myTable.setValue(myTable.size(), "labelMess", "ce01_core.sourceTransaction");
    }
    return myTable;
  }

  /**
   * Default source type from the asbSourceType of the first trade module setting row. It is empty
   * when there is no setting.
   */
  public static String getOemDefSourceBom(Long beId, String moduleName) {
    String defSourceBom = "";
    SqlTable setting = TradeUtil.getTradeModuleSetting(beId, moduleName);
    if(setting != null && setting.size() > 0) {
      defSourceBom = setting.getValueStr(1, "asbSourceType");
    }
    return defSourceBom;
  }

  /**
   * The lookup name is the source type plus "Bom", so "oldso" gives "oldsoBom". Only "bom" maps to
   * "bomOem".
   */
  public static String getSourceBomLookupType(String sourceBomType) {
    if (sourceBomType.equals("bom")) {
      return "bomOem";
    }
    return (sourceBomType + "Bom");
  }
  /**
   * Main table of the source module, or empty when the module is unknown.
   */
  public static String getSourceMainTableName(String sourceBomType) {
    Module module = CawGlobal.getModule(sourceBomType);
    if (module != null) {
      return module.getMainTable();
    }
    return "";
  }
  /**
   * The source module's process footer table comes from its processFooter param. It is empty when
   * the module or the param is missing.
   */
  public static String getSourceProcessTableName(String sourceBomType) {
    Module module = CawGlobal.getModule(sourceBomType);
    if (module != null && module.getParam().containsKey("processFooter")) {
      return ConvertLib.toString(module.getParam().get("processFooter"));
    }
    return "";
  }

  /**
   * Returns candidate source lines for one footer row, or null when nothing is loaded. A "bom"
   * source goes through the BOM web service. Any other source is searched through its lookup type.
   */
  public static SqlTable loadEffOemData(long beId, String moduleName, SqlTable main, SqlTable mainFooter, int rowIndex, String sourceBomType) {
    SqlTable data = null;
    // sourceBomType must not be null here. The srcOemIcsType choice should already be resolved
    // through getSourceBomType.
    if (sourceBomType.equals("bom")) {
      data = loadEffBomData(beId, main, mainFooter, rowIndex);
    } else {
      // For sourceBomType "oldqu", the lookup is "oldquBom" and mainPrefix is "oldquBom.hId.<main
      // table of oldqu>.". This lets conditions reach the source header's fields through hId.
      String sourceBomLookupType = getSourceBomLookupType(sourceBomType);
      if (!sourceBomLookupType.isEmpty()) {
        String sourceMainTableName = getSourceMainTableName(sourceBomType);
        String sourceProcessTableName = getSourceProcessTableName(sourceBomType);

        String mainPrefix = sourceBomLookupType + ".hId." + sourceMainTableName + ".";
        List<String> extraFieldList = ListLib.newList();
        extraFieldList.add("itemNo");
        extraFieldList.add(mainPrefix + "code");
        extraFieldList.add(mainPrefix + "tDate");
        extraFieldList.add("hId");
        extraFieldList.add("proId");
        extraFieldList.add("lot");

        List<FormatCond> appendConds = ListLib.newList();

        // Only source headers dated on or before this document's date qualify. A document without
        // a date uses today.
        String tDate = main.getValueStr(1, "tDate");
        if (StringLib.isEmpty(tDate)) {
          tDate = DateLib.dateToString(DateLib.getCurDate());
        }

        // The source header must have status Y and the same customer. It must also have the same
        // virtual department when that setting is on, and the footer row's product.
        appendConds.add(MacUtil.simpleCond(mainPrefix + "status", "=", "Y"));
        appendConds.add(MacUtil.simpleCond(mainPrefix + "tDate", "<=", tDate));
        appendConds.add(MacUtil.simpleCond(mainPrefix + "cusId", "=", main.getValueStr(1, "cusId")));
        if (TradeUtil.useVirDeptSourceId(beId)) {
          appendConds.add(MacUtil.simpleCond(mainPrefix + "virDeptId", "=", main.getValueStr(1, "virDeptId")));
        }
        appendConds.add(MacUtil.simpleCond(sourceBomLookupType + ".proId", "=", mainFooter.getValueStr(rowIndex, "proId")));
        // The source line must have at least one process row with the same hId and footerKey, so
        // lines without a process route are left out.
        appendConds.add(MacUtil.simpleCond(" exists (select 1 from " + sourceProcessTableName + " where " + sourceProcessTableName + ".hId = #" + sourceBomLookupType + "#.hId and " + sourceProcessTableName + ".footerKey = #" + sourceBomLookupType + "#.footerKey)"));
        // When the document searches its own module, the document itself is excluded so it cannot
        // be its own source.
        if(moduleName.equals(sourceBomType)){
          appendConds.add(MacUtil.simpleCond(mainPrefix + "id", "!=", main.getValueStr(1, "id")));
        }
        MacSearchLocal search = MacEJBLib.getMacSearchEJB();
        data = search.searchData(beId, sourceBomLookupType, extraFieldList, appendConds, null, true);
        if (data != null && data.size() > 0) {
          // Candidates are ordered by source header date, then source code, then itemNo.
          MacSqlTableLib.changeOrder(data, new String[] {mainPrefix + "tDate", mainPrefix + "code", "itemNo"}, new Boolean[] {false, false, false});
        }
      }
    }

    return data;
  }

  /**
   * Calls the BOM service GET erp/bom/bom/loadEffBomNo/{bomBeId}. It sends the footer row's proId
   * as a one-row XML list and the document date as effDate. It returns null when rowIndex is not
   * positive, the XML is null or the response is not OK.
   */
  public static SqlTable loadEffBomData(long beId, SqlTable main, SqlTable mainFooter, int rowIndex) {
    SqlTable proList = new SqlTable();
    proList.addField(new SqlTableField("proId", Long.class));
    SqlTable bomNo = null;

    if (rowIndex > 0) {
      int proListRec = proList.addRow();
      proList.setValue(proListRec, "proId", mainFooter.getValue(rowIndex, "proId"));

      // When BOM data is not kept per BE, the service is called with BE id 0.
      long bomBeId = MacUtil.isBESeparate("bom") ? beId : 0;
      StringBuffer path = new StringBuffer();
      path.append("erp/bom/bom").append("/loadEffBomNo/").append(bomBeId);
      WsParameter param = WsLib.createWsParam(path.toString(), WsType.get);

      // Only the proId column is serialized, and proList holds only that single product row.
      String proXml = MacXMLUtil.buildXmlString(proList, new String[] {"proId"});
      if (proXml != null) {
        String effDate = main.getValueStr(1, "tDate");
        param.addHeaderParam("effDate", effDate);
        param.addHeaderParam("proList", proXml);

        HttpResponse response = WsLib.callWs(param);
        if (WsLib.isResponseOK(response)) {
          String info = WsLib.resolveResponse(response);
          bomNo = MacJSONUtil.jsonToObject(info, SqlTable.class);
        }
      }
    }
    // The JSON reply is turned back into a SqlTable.
    return bomNo;
  }

  /**
   * Resolves the source type actually used for a footer row. Any value other than srcOemIcsType is
   * returned unchanged.
   */
  public static String getSourceBomType(String oemSourceType, SqlTable mainFooter, int rowIndex) {
    // For srcOemIcsType, the footer line's own sourceType is used if that module is an OEM module.
    // Otherwise the result is empty, meaning the line has no OEM source.
    if (oemSourceType.equals("srcOemIcsType")) {
      //take the source type of the footer line, if it is an OEM module
      String sourceType = mainFooter.getValueStr(rowIndex, "sourceType");
      if (isOemModule(sourceType)) {
        oemSourceType = sourceType;
      } else {
        oemSourceType = "";
      }
    }
    return oemSourceType;
  }
}
