/*
 * Validates, and after saving refreshes, the lot number configuration of one business entity
 * (beId), made of a main row and child tables for modules, assignments, attribute definitions and
 * generation rules. Each before-save check returns a CheckMsg to report a problem, or null when it
 * has nothing to report. Most checks compare the submitted rows with the stored rows, stock data
 * and other entities' settings. The delete check passes the entity's beId to the after-delete hook
 * through the delete param's JSON map. The after-save hook rebuilds cache entries keyed by beId,
 * raises cluster events and regenerates the lookup attribute views.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.trdg.ejb.cluster.TradingCacheLib;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.interfaces.local.CommonLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields. The checks share data only through the save or delete param objects.
 */
public class LotnoConfChecker {
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkEmptyTable(SeSaveParam param) {
    CheckMsg msg = ModuleCheckerUtil.checkEmptyTable(param.getSqlEntity().getData("lotnoassconf"),
            "lotnoassconf");
    if (msg != null) {
      msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.empLotnoAssignedSetting"));
      return msg;
    }
    return msg;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkDupAssigned (
          SeSaveParam param) {
    // Delegates duplicate detection over the sortField column of the submitted assignment rows.
    SqlEntity entity = param.getSqlEntity();
    SqlTable lotnoassconf = entity.getData("lotnoassconf");
    return ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), lotnoassconf, "lotnoassconf", "sortField");
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 1000)
  public CheckMsg checkSoleLotno(SeSaveParam param) {
    // Once check_lotnolot_status returns rows for this beId, soleLotno, useLot and lotFormat
    // become read-only. Only the first changed field, in that order, is named in the message.
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainlotno = entity.getMainData();
    long beId = mainlotno.getLong(1, "beId");
    CommonLocal commonEJB = TrdgEJBLib.getCommonEJB();
    SqlTable lotnoSole = commonEJB.check_lotnolot_status(beId);
    if (lotnoSole != null && lotnoSole.size() > 0) {
      DdTable ddt = CawGlobal.getDDTable("mainlotnoconf");
      // Reads the stored main row fresh from the database, so the submitted row is compared with
      // persisted values rather than cached ones.
      SqlTable mainlotno_v = CawDs.getResult("select * from mainlotnoconf where beId = " + beId + ";");
      // Created up front but returned only when a field differs. With no difference the method
      // returns null even though lots exist.
      msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "ce01_trdg.readOnlyFieldCannotSaved");
      if (mainlotno_v.getBoolean(1, "soleLotno") != mainlotno.getBoolean(1, "soleLotno")) {
        msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.readOnlyFieldCannotSaved")
                .replace("%fields%", CawGlobal.getMess(ddt.getColumn().get("soleLotno").getMess())));
        return msg;
      }  else if (mainlotno_v.getBoolean(1, "useLot") != mainlotno.getBoolean(1, "useLot")) {
        msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.readOnlyFieldCannotSaved")
                .replace("%fields%", CawGlobal.getMess(ddt.getColumn().get("useLot").getMess())));
        return msg;
      } else if (!mainlotno_v.getValueStr(1, "lotFormat").equals(mainlotno.getValueStr(1, "lotFormat"))) {
        msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.readOnlyFieldCannotSaved")
                .replace("%fields%", CawGlobal.getMess(ddt.getColumn().get("lotFormat").getMess())));
        return msg;
      }
    }
    return null;
  }


  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkLookupAttr(SeSaveParam param) {
    // Checks that a lookup attribute number uses the same search source in every business entity.
    // The first conflict found is returned with setPass(true) and a locator on the offending
    // source cell.
    CheckMsg msg = null;
    SqlTable mainlotno = param.getSqlEntity().getMainData();
    long beId = mainlotno.getLong(1, "beId");
    SqlTable lotnoattrdef = param.getSqlEntity().getData("lotnoattrdef");
    if (lotnoattrdef != null && lotnoattrdef.size() > 0) {
      // Grouping by attrCode and source gives one row per distinct pair used by other entities,
      // and min(beId) picks one entity to name in the message.
      SqlTable result = CawDs.getSqlResult("select min(beId) as beId, attrCode, source from lotnoattrdef " +
              "where beId != " + beId + " and attrCode like 'lotnoLookupAttr%' and source <> '' group by attrCode, source;");
      if (result != null && result.size() > 0) {
        for (int i = 1; i <= result.size(); i++) {
          for (int rowIndex = 1; rowIndex <= lotnoattrdef.size(); rowIndex++) {
            // Example: this entity saves lotnoLookupAttr2 with source X while entity 3 stores
            // lotnoLookupAttr2 with source Y. The pair (3, lotnoLookupAttr2, Y) matches attrCode
            // and differs in source, so %1 becomes "2", %2 becomes entity 3's display and %3
            // becomes Y's menu name. Rows with an empty source never conflict.
            if (!lotnoattrdef.getString(rowIndex, "source").isEmpty() &&
                    lotnoattrdef.getString(rowIndex, "attrCode").equals(result.getString(i, "attrCode")) &&
                    !lotnoattrdef.getString(rowIndex, "source").equals(result.getString(i, "source"))) {
              msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");

              // attribute number following the "lotnoLookupAttr" prefix
              String num = lotnoattrdef.getString(rowIndex, "attrCode").substring(15);

              String beDisplay = StLookupLib.getDto("trdgShowBeId", result.getLong(i, "beId")).getDesc();

              // Stays empty when no search info is registered for the source, leaving %3 blank in
              // the message.
              String menu = "";
              StSearchInfo info = CawGlobal.getSearchInfo(result.getString(i, "source"));
              if (info != null) {
                menu = CawGlobal.getMess(info.getMess());
              }
              msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.msgDiffLotnoLookup")
                      .replace("%1", num).replace("%2", beDisplay).replace("%3", menu));
              msg.setPass(true);
              // The locator key carries the row number so the error points at that row's source
              // display field.
              MsgLocator locator = new MsgLocator("lotnoattrdef.sourceDisplay." + rowIndex);
              locator.setTableName("lotnoattrdef");
              locator.setColName("source");
              locator.setRow(rowIndex);
              msg.getLocators().add(locator);
              return msg;
            }
          }
        }
      }
    }
    return msg;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkSaveRecord (
          SeSaveParam param) {
    // Every msg assignment below is followed by an immediate return, so reaching the end means all
    // checks passed.
    CheckMsg msg = null;
    SqlTable mainlotno = param.getSqlEntity().getMainData();
    // Forces useLot to the inverse of soleLotno before any comparison, so the stored pair is
    // always opposite whatever the client sent.
    mainlotno.setValue(1, "useLot", !mainlotno.getBoolean(1, "soleLotno"));
    long beId = mainlotno.getLong(1, "beId");
    // A non-zero id means an existing configuration that can be compared with stored rows. Zero
    // takes the new-record branch below.
    if (mainlotno.getLong(1, "id") != 0L) {
      SqlTable lotnoConf = param.getSqlEntity().getData("lotnoconf");
      SqlTable v_lotnoConf = MacCheckerUtil.excuteQuery("lotnoconf", "hId = " + mainlotno.getLong(1, "id"));
      List<String> menuSet = new ArrayList<>();
      List<String> lotnoChg = new ArrayList<>();

      // Indexes the submitted module rows by module code. The code treats a seek result of 0 or
      // less as "module not submitted".
      TableStaticIndexAdapter sourceStaticIndex= new TableStaticIndexAdapter(lotnoConf) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "module");
        }
      };
      sourceStaticIndex.action();

      // A stored module lands in menuSet if it was removed from the submission or its
      // useLotnoTable flag changed. Only flag changes also go into lotnoChg, which later triggers
      // the inventory configuration lookup.
      for (int rec = 1; rec <= v_lotnoConf.size(); rec++) {
        int index = sourceStaticIndex.seek(v_lotnoConf.getValueStr(rec, "module"));
        if (index <= 0)
          menuSet.add(v_lotnoConf.getValueStr(rec, "module"));
        else if(!v_lotnoConf.getValueStr(rec, "useLotnoTable").equals(lotnoConf.getValueStr(index, "useLotnoTable"))) {
          menuSet.add(v_lotnoConf.getValueStr(rec, "module"));
          lotnoChg.add(v_lotnoConf.getValueStr(rec, "module"));
        }
      }

      for (int rec = 1; rec <= lotnoConf.size(); rec++) {
        // New rows (id 0) that switch useLotnoTable on count as changes too.
        if (lotnoConf.getLong(rec, "id") == 0L && lotnoConf.getBoolean(rec, "useLotnoTable")) {
          menuSet.add(lotnoConf.getValueStr(rec, "module"));
          lotnoChg.add(lotnoConf.getValueStr(rec, "module"));
        }

        Module module = CawGlobal.getModule(lotnoConf.getValueStr(rec, "module"));
        // A module may use a lot number table only if its parameters contain mainLotno. The first
        // module that lacks it ends the check with LOTNO_CONFIG_ERROR.
        if (module !=null && lotnoConf.getBoolean(rec, "useLotnoTable") && !module.getParam().containsKey("mainLotno")) {
          msg = CheckMsgLib.createMsg(TrdgError.LOTNO_CONFIG_ERROR, "");
          msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.cannotUseLotnoTable")
                  .replace("XXXX", CawGlobal.getMess(module.getMess())));
          return msg;
        }
      }
      if (menuSet.size() > 0) {
        // Fetches stock information for all affected modules in one call and indexes it by module,
        // so each module needs only one seek.
        SqlTable stkInfo = TradeCheckUtil.getStockEJB().getStkInfo(beId, menuSet);
        TableStaticIndexAdapter stkStaticIndex= new TableStaticIndexAdapter(stkInfo) {
          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "module");
          }
        };
        stkStaticIndex.action();

        for (String module : menuSet) {
          SqlTable invConf = null;
          if (lotnoChg.contains(module))
            invConf = TradeUtil.getInventoryConfTable(beId, module);

          int index = stkStaticIndex.seek(module);
          // A module with neither stock nor inventory configuration may change freely. The first
          // one that has either stops the save.
          if (index <= 0 && (invConf == null || invConf.size() <= 0)) continue;
          msg = CheckMsgLib.createMsg(TrdgError.LOTNO_CONFIG_CHG, "");
          msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.cannotChangeLotnoTable")
                  .replace("XXXX", CawGlobal.getMess(CawGlobal.getMess(CawGlobal.getModule(module).getMess()))));
          return msg;
        }
      }

      // Attribute checks: for each attribute index and each of the four kinds, switching a stored
      // "use" flag off is refused while lotcost rows of this entity still hold a non-default
      // value. The defaults tested are '' for text, 0 for number, '1900-01-01' for date and 0 for
      // lookup.
      SqlTable v_mainlotno = MacCheckerUtil.excuteQuery("mainlotnoconf", "id = " + mainlotno.getLong(1, "id"));
      // Built eagerly but returned only when at least one locator was added, so every blocked
      // attribute is reported together rather than just the first.
      CheckMsg attrChgMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
      attrChgMsg.setInfo_desc(CawGlobal.getMess("ce01_trdg.cannotDisableLotnoAttr"));
      MsgLocator locator;
      for(int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
        SqlTable result;
        if (v_mainlotno.getBoolean(1, "useTextAttr" + i) &&
                !mainlotno.getBoolean(1, "useTextAttr" + i)) {
          result = CawDs.getSqlResult("select 1 from lotcost where beId = " + beId
                  + " and textAttr" + i + " <> '' limit 1;");
          if (result != null && result.size() > 0) {
            // The locator row 1 to 4 and the key suffix .1 to .4 tell apart text, number, date and
            // lookup for attribute i. For example, disabling useDateAttr3 yields key
            // useattr.attr3.3 on row 3.
            locator = new MsgLocator("useattr.attr" + i + ".1");
            locator.setTableName("mainlotnoconf");
            locator.setColName("useTextAttr" + i);
            locator.setRow(1);
            attrChgMsg.getLocators().add(locator);
          }
        }
        if (v_mainlotno.getBoolean(1, "useNumAttr" + i) &&
                !mainlotno.getBoolean(1, "useNumAttr" + i)) {
          result = CawDs.getSqlResult("select 1 from lotcost where beId = " + beId
                  + " and numAttr" + i + " <> 0 limit 1;");
          if (result != null && result.size() > 0) {
            locator = new MsgLocator("useattr.attr" + i + ".2");
            locator.setTableName("mainlotnoconf");
            locator.setColName("useNumAttr" + i);
            locator.setRow(2);
            attrChgMsg.getLocators().add(locator);
          }
        }
        if (v_mainlotno.getBoolean(1, "useDateAttr" + i) &&
                !mainlotno.getBoolean(1, "useDateAttr" + i)) {
          result = CawDs.getSqlResult("select 1 from lotcost where beId = " + beId
                  + " and dateAttr" + i + " <> '1900-01-01' limit 1;");
          if (result != null && result.size() > 0) {
            locator = new MsgLocator("useattr.attr" + i + ".3");
            locator.setTableName("mainlotnoconf");
            locator.setColName("useDateAttr" + i);
            locator.setRow(3);
            attrChgMsg.getLocators().add(locator);
          }
        }
        if (v_mainlotno.getBoolean(1, "useLookupAttr" + i) &&
              !mainlotno.getBoolean(1, "useLookupAttr" + i)) {
            result = CawDs.getSqlResult("select 1 from lotcost where beId = " + beId
                    + " and lookupAttr" + i + " <> 0 limit 1;");
            if (result != null && result.size() > 0) {
              locator = new MsgLocator("useattr.attr" + i + ".4");
              locator.setTableName("mainlotnoconf");
              locator.setColName("useLookupAttr" + i);
              locator.setRow(4);
              attrChgMsg.getLocators().add(locator);
            }
          }
      }
      if (attrChgMsg.getLocators().size() > 0)
        return attrChgMsg;
    } else {
      // New configuration: there are no stored rows, so every module that turns useLotnoTable on
      // is checked for the mainLotno parameter, existing stock and inventory configuration.
      SqlTable lotnoConf = param.getSqlEntity().getData("lotnoconf");
      List<String> menuSet = new ArrayList<>();
      for (int rec = 1; rec <= lotnoConf.size(); rec++) {
        if (lotnoConf.getBoolean(rec, "useLotnoTable")) {
          menuSet.add(lotnoConf.getValueStr(rec, "module"));
          Module module = CawGlobal.getModule(lotnoConf.getValueStr(rec, "module"));
          if (module !=null && !module.getParam().containsKey("mainLotno")) {
            msg = CheckMsgLib.createMsg(TrdgError.LOTNO_CONFIG_ERROR, "");
            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.cannotUseLotnoTable")
                    .replace("XXXX", CawGlobal.getMess(module.getMess())));
            return msg;
          }
        }
      }
      if (menuSet.size() > 0) {
        SqlTable stkInfo = TradeCheckUtil.getStockEJB().getStkInfo(beId, menuSet);
        TableStaticIndexAdapter stkStaticIndex= new TableStaticIndexAdapter(stkInfo) {
          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "module");
          }
        };
        stkStaticIndex.action();

        for (String module : menuSet) {
          // Unlike the update branch, every listed module here had its flag switched on, so the
          // inventory configuration is always fetched.
          SqlTable invConf = TradeUtil.getInventoryConfTable(beId, module);
          int index = stkStaticIndex.seek(module);
          if (index <= 0 && (invConf == null || invConf.size() <= 0)) continue;
          msg = CheckMsgLib.createMsg(TrdgError.LOTNO_CONFIG_CHG, "");
          msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.cannotChangeLotnoTable")
                  .replace("XXXX", CawGlobal.getMess(CawGlobal.getMess(CawGlobal.getModule(module).getMess()))));
          return msg;
        }
      }
    }
    // Queued to run after the save, only when no check above returned. Backslashes and single
    // quotes are doubled so each value stays inside its SQL string literal, for example A'B
    // becomes 'A''B'.
    param.getSqlAfter().add("call addlotcost_defbe(" + mainlotno.getLong(1, "beId") + ",'" +
            mainlotno.getValueStr(1, "lotnoForNS").replace("\\", "\\\\").replace("'", "''") + "','" +
            mainlotno.getValueStr(1, "lotnoForPro").replace("\\", "\\\\").replace("'", "''") + "', '" +
            mainlotno.getValueStr(1, "lotFormat").replace("\\", "\\\\").replace("'", "''") + "');");
    return msg;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
  public CheckMsg checkDeleteRecord(SeDeleteParam param) {
    // Finds the business entity of the configuration being deleted. If no row exists, the delete
    // passes and no beId is handed on.
    SqlTable myTable = CawDs.getResult("select beId from mainlotnoconf where id = " + param.getEntityId());
    if (myTable != null && myTable.size() > 0 ) {
      long beId = myTable.getLong(1, "beId");
      SqlTable stkInfo = TradeCheckUtil.getStockEJB().getStkInfo(beId);
      // Refuses deletion while the entity has any stock information. Otherwise it stores beId in
      // the JSON param so chkCacheDelete can clean up after the delete.
      if (stkInfo != null && stkInfo.size() > 0) {
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_trdg.delChkStkTran"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.delChkStkTran"));
        return msg;
      } else
        param.getJsonParam().put("beId", (Object)beId);
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  public CheckMsg updateStkConfCacheAfterSave (SeSaveParam param) {
    // Runs after a successful save and republishes the saved configuration to the cache and the
    // cluster.
    SqlTable mainlotnoconf = param.getSqlEntity().getMainData();
    SqlTable lotnoconf = param.getSqlEntity().getData("lotnoconf");
    SqlTable lotnoassconf = param.getSqlEntity().getData("lotnoassconf");
    SqlTable lotnoattrdef = param.getSqlEntity().getData("lotnoattrdef");
    SqlTable genlotnorule = param.getSqlEntity().getData("genlotnorule");
    long beId = mainlotnoconf.getLong(1, "beId");
    // Two extra id columns are added to the main row, so the cached copy carries the default lot
    // ids alongside the saved fields.
    mainlotnoconf.addField(new SqlTableField("lotNoNSId", Long.class));
    mainlotnoconf.addField(new SqlTableField("lotNoProId", Long.class));
    Long lotNoProId = TradeUtil.getdefaProLotno(beId);
    Long lotNoNSId = TradeUtil.getdefaNonLotno(beId);
    // If either default id is 0, both are taken from lotcost rows with lotnoType above 0: type 1
    // becomes the NS id and any other type the Pro id. With several rows of one type, the last one
    // read wins.
    if (lotNoProId == 0L || lotNoNSId == 0L) {
      SqlTable lotcost = CawDs.getSqlResult("select id, lotnoType from lotcost where beId =" + beId + " and lotnoType > 0");
      if (lotcost != null && lotcost.size() > 0) {
        for (int rec = 1; rec <= lotcost.size(); rec ++) {
          if (lotcost.getInteger(rec, "lotnoType") == 1)
            lotNoNSId = lotcost.getLong(rec, "id");
          else
            lotNoProId = lotcost.getLong(rec, "id");
        }
      }
    }
    mainlotnoconf.setValue(1, "lotNoProId", lotNoProId);
    mainlotnoconf.setValue(1, "lotNoNSId", lotNoNSId);
    // Cached list order is fixed: main row, module rows, assignment rows, generation rules at
    // indices 0 to 3. lotnoattrdef is cached separately below.
    List<SqlTable> lotnoConf = new ArrayList<>();
    lotnoConf.add(mainlotnoconf);
    lotnoConf.add(lotnoconf);
    lotnoConf.add(lotnoassconf);
    lotnoConf.add(genlotnorule);
    CawCache.putObject("trdg_lotnoConf", beId, lotnoConf);
    CawClusterLib.callClusterEvent("trdgLotnoConf", mainlotnoconf.getValueStr(1, "id"));
    TradingCacheLib.reInitMainLotnoConf();

    // Caches only attribute definitions whose attrCode contains "Lookup" after its first
    // character. Each gets the search info name as pattern, or an empty pattern when the source is
    // blank or unknown.
    if (lotnoattrdef != null && lotnoattrdef.size() > 0) {
      SqlTable cache = new SqlTable();
      cache.addField(new SqlTableField("attrCode", String.class));
      cache.addField(new SqlTableField("pattern", String.class));
      for (int i = 1; i <= lotnoattrdef.size(); i++) {
        if (lotnoattrdef.getString(i, "attrCode").indexOf("Lookup") > 0) {
          int row = cache.addRow();
          cache.setValue(row, "attrCode", lotnoattrdef.getString(i, "attrCode"));
          cache.setValue(row, "pattern", "");
          if (!lotnoattrdef.getString(i, "source").isEmpty()) {
            StSearchInfo search = (StSearchInfo) CawCache.getObject(StSearchInfo.CACHE_KEY, lotnoattrdef.getString(i, "source"));
            if (search != null)
              cache.setValue(row, "pattern", search.getName());
          }
        }
      }
      CawCache.putObject("trdg_lotnoLookupAttr", beId, cache);
      CawClusterLib.callClusterEvent("trdgLotnoLookupConf", beId + "");
    }

    // Rebuilds the lookup views for all entities, not just this beId, since each view unions every
    // entity's definitions.
    genAttrView();

    return null;
  }

  public String getAccessModule(String lookupType) {
    // Maps a lookup type to the module whose main table holds its records. The search info's
    // access module is used only for a LookupPattern with a non-empty access module and an access
    // field other than hId. Otherwise the lookup type itself is returned.
    String moduleName = lookupType;
    CawPattern pattern = CawGlobal.getPattern(lookupType);
    if (pattern instanceof LookupPattern) {
      StSearchInfo stSearch = CawGlobal.getSearchInfoNoInit(lookupType);
      if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule()) && !stSearch.getAccessField().equals("hId")) {
        moduleName = stSearch.getAccessModule();
      }
    }
    return moduleName;
  }

  public void genAttrView() {
    // For each attribute index, builds one view v_lotnoattrN as a UNION ALL of one select per
    // defining entity. Each select joins that source module's main table with lotcost on
    // lookupAttrN and keeps that entity's lots.
    for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
      // No beId filter: definitions of every business entity feed the same view. For example,
      // entities 3 and 5 both defining lotnoLookupAttr1 give v_lotnoattr1 = select for 3 UNION ALL
      // select for 5.
      SqlTable lotnoattrdef = CawDs.getSqlResult("select a.* from lotnoattrdef a where a.attrCode = 'lotnoLookupAttr" + i + "' and a.source != ''");
      if (lotnoattrdef!= null && lotnoattrdef.size() > 0) {
        String sql = "";
        for(int j = 1; j <= lotnoattrdef.size(); j++) {
          long beId = lotnoattrdef.getLong(j, "beId");
          Module module = CawGlobal.getModule(getAccessModule(lotnoattrdef.getString(j, "source")));
          if (module != null) {
            String curTableName = module.getMainTable();
            // Rows whose module or data dictionary table cannot be found are skipped, so they add
            // nothing to the view.
            DdTable table = (DdTable)CawCache.getObject("ddCache", curTableName);
            String descFieldSql = "";
            if (table != null) {
              DdColumn column = table.getColumn().get("desc");
              descFieldSql = " cast(a.desc as char(200)) as 'desc' ";
              // Tables without a desc column still yield a desc column of empty text, keeping
              // every UNION ALL branch the same shape.
              if (column == null) {
                descFieldSql = " cast('' as char(200)) as 'desc' ";
              }

              // The first usable row starts the statement with the drop and create. Later rows
              // only append branches.
              if (sql.isEmpty())
                sql = "drop table if exists v_lotnoattr" + i + "; CREATE OR REPLACE VIEW v_lotnoattr" + i + " as " +
                        "SELECT a.id, a.code," + descFieldSql + ", b.beId, b.id as lotNoId" +
                        " FROM " + curTableName + " a, lotcost b WHERE b.beId = " + beId +
                        " and b.lookupAttr" + i + " = a.id";
              else
                sql += " UNION ALL SELECT a.id, a.code," + descFieldSql + ", b.beId, b.id as lotNoId " +
                      " FROM " + curTableName + " a, lotcost b WHERE b.beId = " + beId +
                      " and b.lookupAttr" + i + " = a.id";
            }
          }
        }
        // When no row was usable the existing view is left untouched. Otherwise the drop and
        // create go out as one SQL string.
        if (!sql.isEmpty())
          CawDs.getSqlResult(sql);
      }
    }
  }

  @SuppressWarnings("unchecked")
  @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE)
  public CheckMsg chkCacheDelete(SeDeleteParam param) {
    // Acts only when the delete passed and checkDeleteRecord stored a beId. A delete refused
    // before that step leaves the caches alone.
    if (param.isPass() && param.getJsonParam().containsKey("beId")) {
      long beId = ConvertLib.toLong(param.getJsonParam().get("beId"));
      CawCache.remove("trdg_lotnoConf", beId);
      CawClusterLib.callClusterEvent("trdgLotnoConfDeleted", beId + "");
      // Lets the database procedure adjust stock configuration for this entity once its lot
      // configuration is gone.
      String sql = "call fixStkconfbyLotno(" + beId + ");";
      CawDs.getSqlResult(sql);


      // The cached stock configuration is expected to hold the main stock row at index 0 and stock
      // rows at index 1.
      List<SqlTable> stkConf =(ArrayList<SqlTable>) CawCache.getObject("trdg_stkConf", beId);
      if (stkConf != null) {
        final SqlTable mainstkconf = stkConf.get(0);
        final SqlTable stockconf = stkConf.get(1);
        // Drops cached stock rows whose lot number table differs from their footer table, using
        // the adapter's condition.
        ITableDelete delete = new TableDeleteAdapter(stockconf) {
          @Override
          public boolean condition() {
            return !stockconf.getValueStr(srcRow, "lotnoTableName").equals(stockconf.getValueStr(srcRow, "footerTableName"));
          }
        };
        delete.action();
        // Clearing and re-adding keeps only the first two entries, so any later entries of the
        // list are dropped before it is cached again.
        stkConf.clear();
        stkConf.add(mainstkconf);
        stkConf.add(stockconf);
        CawCache.putObject("trdg_stkConf", beId, stkConf);
        CawClusterLib.callClusterEvent("trdgStockConf", mainstkconf.getValueStr(1, "id"));
      }
    }
    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 1000)
  public CheckMsg chkBeConfigUnique(SeSaveParam param) {
    // Delegates the check that only one configuration exists per business entity.
    return MacCheckerUtil.chkBeConfigUnique(param);
  }
}
