/*
 * Runs the save and delete checks for the trading-setting record, which is the tradingfile main
 * table plus its module, price, description and footer child tables. The before-save checks look
 * for duplicate module rows. They check the decimal settings against fixed limits and against the
 * calculation decimals for the beId. They refuse a second record for the same beId and refuse
 * certain field changes while the beId's status flags are set. The reference-code view SQL is also
 * built before saving, but it is only queued on the param to run later. After saving, the combined
 * tables are cached under the beId and a cluster event is raised, and every delete is refused.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.trdg.ejb.cluster.TradingCacheLib;
import com.zaldator.erp.trdg.share.interfaces.TradingSettingHelper;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TradingFileChecker {

  /**
   * Runs only when moduletran has rows, and checks them for duplicates of the combined module and
   * moduleType fields. A null or empty table passes with null.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker=true)
  public CheckMsg dupModuleChecker(SeSaveParam param) {
    
    SqlEntity entity = param.getSqlEntity();
    SqlTable moduleTran = entity.getData("moduletran");
    
    if (null != moduleTran && moduleTran.size()>0) {
      return ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), moduleTran, "moduletran", "module,moduleType");
    }
    
    return null;        
  }
  
  /**
   * Compares the record's stock quantity decimals and unit cost decimals with the calculation
   * decimals set up for its beId. The first value that is too large fails with a locator on that
   * field, so the ucDeci test runs only when qtyStkDeci passes. For example, a calculation
   * quantity decimal of 4 and a qtyStkDeci of 6 fail on qtyStkDeci.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE,actionBreaker=true)
  public CheckMsg checkDeci(final SeSaveParam param) {
    
    CheckMsg msg = null;
    SqlTable mainData = param.getSqlEntity().getMainData();
    Long beId = mainData.getLong(1, "beId");
    if (mainData.getInteger(1, "qtyStkDeci") > TradeUtil.getCalcQtyDecimal(beId)) {
      msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.qtyStkDeciLargerInvConf"));
      MsgLocator locator = new MsgLocator("tradingfile","qtyStkDeci");
      msg.getLocators().add(locator);
      return msg;
    }   
    
    if (mainData.getInteger(1, "ucDeci") > TradeUtil.getCalcUcDecimal(beId)) {
      msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.ucDeciLargerInvConf"));
      MsgLocator locator = new MsgLocator("tradingfile","ucDeci");
      msg.getLocators().add(locator);
      return msg;
    }
    
    // Both values are within their limits here, so msg is still null.
    return msg;
  }

  /**
   * Checks in three stages, stopping at the first failure: fixed ranges for the decimal columns,
   * one record per beId, and decimal fields locked by the beId's status flags.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkData(final SeSaveParam param) {
    
    SqlEntity entity = param.getSqlEntity();
    // Record checking
    SqlTable mainTable = entity.getMainData();
    DdTable table = (DdTable)CawCache.getObject("ddCache", "tradingfile");
    
    // Only the first failing column in this order is reported: upDeci or ucDeci over 8, qtyDeci
    // over 4, then qtyStkDeci over 8 or below qtyDeci. For example, qtyDeci 4 with qtyStkDeci 2
    // flags qtyStkDeci.
    String column = "";
    // UPDECI
    if (mainTable.getInteger(1, "upDeci") > 8) column = "upDeci";
    // UCDECI
    else if (mainTable.getInteger(1, "ucDeci") > 8) column = "ucDeci";
    // QTYDECI
    else if (mainTable.getInteger(1, "qtyDeci") > 4) column = "qtyDeci";
    // QTYSTKDECI
    else if (mainTable.getInteger(1, "qtyStkDeci") > 8 || mainTable.getInteger(1, "qtyStkDeci") < mainTable.getInteger(1, "qtyDeci")) column = "qtyStkDeci";
    
    if (!StringLib.isEmpty(column)) {
      // Prepare checkMsg
      CheckMsg msg = new CheckMsg();
      msg.setPass(false);
      msg.setId(CoreError.INPUT_INVALID.getErrorId());
      // The column's message code in the cached data dictionary gives the field's display name.
      String messcode = table.getColumn().get(column).getMess();
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.invalid_input") + " : <" + CawGlobal.getMess(messcode) + ">");
      return msg;
    }
    
    // decimal checking
    SqlTable v_mainTable = MacCheckerUtil.excuteQuery("tradingfile", "beId = " + mainTable.getLong(1, "beId"));
    if (v_mainTable != null && v_mainTable.size() > 0) {
      // An id of 0 marks a new record, which is refused once a record for this beId is stored.
      if (mainTable.getLong(1, "id") == 0) {
        CheckMsg msg = new CheckMsg();
        msg.setPass(false);
        msg.setId(CawError.DATATRAN_EXISTALREADY.getErrorId());
        msg.setInfo_desc(CawGlobal.getMess("msg.dataTran.existAlready") + "! " +  CawGlobal.getMess("msg.cannotNewRecord"));
        return msg;
      }
      
      // Reads the beId's status flags, and each set flag locks certain fields to their stored
      // values.
      SqlTable qtyDeci = TradeCheckUtil.getQueryEJB().check_qtydeci_status(mainTable.getLong(1, "beId"));
      if (qtyDeci != null && qtyDeci.size() > 0) {
        // Each mismatch overwrites messcode, so only the last mismatched field is named. For
        // example, with salesStatus and stockStatus set and both upDeci and ucDeci changed, the
        // message names ucDeci.
        String messcode = "";
        // Prepare checkMsg
        if(qtyDeci.getBoolean(1, "salesStatus") || qtyDeci.getBoolean(1, "purchaseStatus")){
          if(!mainTable.getValue(1, "upDeci").equals(v_mainTable.getValue(1, "upDeci"))){
            messcode = table.getColumn().get("upDeci").getMess();
          }
          if(!mainTable.getValue(1, "qtyDeci").equals(v_mainTable.getValue(1, "qtyDeci"))){
            messcode = table.getColumn().get("qtyDeci").getMess();
          }
        } 
        if(qtyDeci.getBoolean(1, "stockStatus")){
          if(!mainTable.getValue(1, "qtyStkDeci").equals(v_mainTable.getValue(1, "qtyStkDeci"))){
            messcode = table.getColumn().get("qtyStkDeci").getMess();
          }
          if(!mainTable.getValue(1, "ucDeci").equals(v_mainTable.getValue(1, "ucDeci"))){
            messcode = table.getColumn().get("ucDeci").getMess();
          }
        } 
        if(qtyDeci.getBoolean(1, "frozenStatus")){
          if(!mainTable.getValue(1, "ucDeci").equals(v_mainTable.getValue(1, "ucDeci"))){
            messcode = table.getColumn().get("ucDeci").getMess();
          }
        } 
        if(qtyDeci.getBoolean(1, "phyStockStatus")){
          // Switching allowNs off when it was stored on counts as a change, while switching it on
          // passes.
          if(!mainTable.getBoolean(1, "allowNs") && v_mainTable.getBoolean(1, "allowNs")){
            messcode = table.getColumn().get("allowNs").getMess();
          }
        }
        if(qtyDeci.getBoolean(1, "salesStatus") || qtyDeci.getBoolean(1, "purchaseStatus") 
            || qtyDeci.getBoolean(1, "stockStatus") || qtyDeci.getBoolean(1, "dualUnitStatus")){
          if(!mainTable.getValue(1, "dualQtyDeci").equals(v_mainTable.getValue(1, "dualQtyDeci"))){
            messcode = table.getColumn().get("dualQtyDeci").getMess();
          }
        }
        if(qtyDeci.getBoolean(1, "dualUnitStatus")){
          if(!mainTable.getBoolean(1, "allowDualNs") && v_mainTable.getBoolean(1, "allowDualNs")){
            messcode = table.getColumn().get("allowDualNs").getMess();
          }
        }
        if(!messcode.isEmpty()){
          CheckMsg msg = new CheckMsg();
          msg.setPass(false);
          msg.setId(CoreError.FIELDCHANGEDERROR.getErrorId());
          // The %field% placeholder in the message text is replaced with the field's display name.
          msg.setInfo_desc(CawGlobal.getMess("ce01_core.sayFieldValueChanged").replace("%field%", CawGlobal.getMess(messcode)));
          return msg;
        }
      }
    }
    
    return null;
  }
  
  
  /**
   * Puts the main table and five child tables in a map, under their table names. Each registered
   * helper may then add to the map, and the module transaction mapping is added after them. Next
   * the map is stored in the cache under the beId, the pattern decimal cache is refreshed, and the
   * trdgSetting cluster event is raised with the record id.
   */
  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  public CheckMsg checkCache(final SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    Map<String, SqlTable> tradingSetting = new HashMap<String, SqlTable>();
    tradingSetting.put("tradingfile", entity.getMainData());
    tradingSetting.put("moduleorigin", entity.getData("moduleorigin"));
    tradingSetting.put("priceorigin", entity.getData("priceorigin"));
    tradingSetting.put("descorigin", entity.getData("descorigin"));
    tradingSetting.put("moduletran", entity.getData("moduletran"));
    tradingSetting.put("trdgfooter", entity.getData("trdgfooter"));
    
    List<TradingSettingHelper> tradingSettingHelpers = TradeUtil.getTradingSettingHelper();
    if (tradingSettingHelpers != null && tradingSettingHelpers.size()>0) {
      for (TradingSettingHelper tradingSettingHelper : tradingSettingHelpers) {
        tradingSettingHelper.addTradingSettingData(tradingSetting);
      }
    }
    
    // Cache with mapping information
    SqlTable moduleTran = entity.getData("moduletran");
    TradeUtil.addModuleTrans(tradingSetting, moduleTran);
    
    CawCache.putObject("trdg_tradingSetting", entity.getMainData().getLong(1, "beId"), tradingSetting);
    // cache case deci
    TradingCacheLib.updatePatternDecimal();

    CawClusterLib.callClusterEvent("trdgSetting", entity.getMainData().getValueStr(1, "id"));
    
    return null;
  }
  
  /**
   * For sales and then purchase, builds SQL that drops and recreates a per-beId reference-code
   * view. The view joins the master reference rows with the reference-code footer lines of every
   * module flagged as lastTran for that class. The SQL is appended to the param's after-save SQL
   * list and is not run here.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg createRefCodeView(final SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    long beId = entity.getMainData().getLong(1, "beId");
    String[] latestTranNames = new String[] {"sales", "purchase"};
    
    for (final String tranClass: latestTranNames) {
      SqlTable lastData = MacSqlTableLib.copyTable(entity.getData("moduletran"));
      // Rows are dropped unless their moduleType equals the current class and lastTran is set.
      TableDeleteAdapter delete = new TableDeleteAdapter(lastData) {
        
        @Override
        public boolean condition() {
          return !src.getValueStr(srcRow, "moduleType").equals(tranClass) || 
              !src.getBoolean(srcRow, "lastTran");
        }
      };
      
      delete.action();
      
      // With no flagged module, no SQL is queued for this class.
      if (lastData.size() == 0) continue;
        
      // Defaults are for purchase (vendor field, view and master table), and sales switches them
      // to the customer ones.
      String refField = "venId";
      String viewName = "v_venref_" + beId;
      String mainRefTable = "mainvenref";
      
      if (tranClass.equals("sales")) {
        refField = "cusId";
        viewName = "v_cusref_" + beId;
        mainRefTable = "maincusref";
      } 
      
      // Both branches below set first to false, so every module select that follows is joined with
      // a union.
      boolean first = true;
      StringBuffer sql = new StringBuffer();
      sql.append(" drop table if exists " + viewName + ";");
      sql.append(" CREATE OR REPLACE view ").append(viewName).append(" as \n");
      
      if (tranClass.equals("sales")) {
        sql.append("select b.id, b.beId, b.").append(refField).append(" , a.refCode, a.proId, b.id as sourceId, CAST('19000101' AS DATE) tDate, b.code as sourceCode, b.ce01Module as sourceType \n");
        sql.append(", b.status, cast('' as char(4)) as sourceLot, b.expiredDate");                   
        sql.append(", cast(1 as decimal(1, 0)) as isPromMaster");
        sql.append(" \nfrom cusreft a, ").append(mainRefTable).append(" b where a.hId = b.id and a.refCode != '' and b.status = 'Y' and ( b.beId = 0 or b.beId = ").append(beId).append(")");
        first = false;
      } else if (tranClass.equals("purchase")) {
        sql.append("select b.id, b.beId, b.").append(refField).append(" , a.refCode, a.proId, b.id as sourceId, CAST('19000101' AS DATE) tDate, b.code as sourceCode, b.ce01Module as sourceType \n");
        sql.append(", b.status, cast('' as char(4)) as sourceLot, b.expiredDate");                   
        sql.append(", cast(1 as decimal(1, 0)) as isPromMaster");
        sql.append(" \nfrom venreft a, ").append(mainRefTable).append(" b where a.hId = b.id and a.refCode != '' and b.status = 'Y' and ( b.beId = 0 or b.beId = ").append(beId).append(")");
        first = false;
      } 
      
      for (int i = 1; i <= lastData.size(); i++) {
      
        Module module = CawGlobal.getModule(lastData.getString(i, "module"));
        
        // A module adds a select only when it has a mainFooter param and its main table is not the
        // master reference table. Its main table must also have the ref field and its footer must
        // have refCode, otherwise it is skipped.
        if (module != null && module.getParam().containsKey("mainFooter")) {
          String mainTable = module.getMainTable();
          if (mainRefTable.equals(mainTable)) continue;
          
          String footerTable = module.getParam().get("mainFooter");
          DdTable datadict = CawGlobal.getDDTable(mainTable);
          
          if (datadict.getColumn().containsKey(refField)) {
            datadict = CawGlobal.getDDTable(footerTable);
            if (!datadict.getColumn().containsKey("refCode")) continue;
            
            if (!first) {
              sql.append("\n union \n");
            }
            first = false;
            sql.append("select b.id, b.beId, b.").append(refField).append(" , a.refCode, a.proId, b.id as sourceId, b.tDate, b.code as sourceCode, b.ce01Module as sourceType \n");
            sql.append(", b.status, a.lot as sourceLot, b.expiredDate");
            sql.append(", cast(0 as decimal(1, 0)) as isPromMaster");
            sql.append(" \nfrom ").append(footerTable).append(" a, ").append(mainTable).append(" b where a.hId = b.id and a.refCode != '' and b.status = 'Y' and b.beId = ").append(beId);
          }
        }       
      
      }
      param.getSqlAfter().add(sql.toString());
    }
    
    return null;    
  }
  
  /**
   * Refuses every delete, with the module's display name followed by the not-allowed text.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
  public CheckMsg forbidDelete(final SeDeleteParam param) {
    CheckMsg msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE , CawGlobal.getMess(param.getModuleInfo().getMess()) + CawGlobal.getMess("core.notAllowDelete"));
    msg.setInfo_desc(CawGlobal.getMess(param.getModuleInfo().getMess()) + CawGlobal.getMess("core.notAllowDelete"));
    return msg;
  }
  
  
  // 总户口只能有一套dt设置 同户口只能有一套dt设置
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 1000)
  public CheckMsg chkBeConfigUnique(SeSaveParam param) {
    return MacCheckerUtil.chkBeConfigUnique(param);
  }
}
