/*
 * Rebuilds server-side cache entries for trading configuration from the database and keeps some
 * related views and patterns in line with that configuration. Most reInit methods run a batch of
 * selects, narrowed to one key when inKey converts to a non-zero long. They then split the detail
 * rows per business entity or per header id and store each group in CawCache under a fixed cache
 * name. Several methods also build OptionsPattern or adjust NumberPattern objects in
 * "patternCache", so option and number fields reflect the loaded settings. The methods share no
 * fields; they work only through the cache and the database, and processOriginPattern and
 * updatePatternDecimal act only on entries that are already cached.
 */
package com.zaldator.erp.trdg.ejb.cluster;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.NumberPattern;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.interfaces.ModuleSettingHelper;
import com.zaldator.erp.trdg.share.interfaces.TradingSettingHelper;
import com.zaldator.erp.trdg.share.meta.origin.PriceDescOrigin;
import com.zaldator.erp.trdg.share.meta.originsetting.ModuleOrigin;
import com.zaldator.erp.trdg.share.meta.originsetting.OriginOption;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers only; each method reads the database and overwrites cache entries by key, so
 * calling one again replaces those entries rather than merging into them.
 */
public class TradingCacheLib {
  
  /**
   * Caches flow sources per business entity under "erp_viewSetting". A key that converts to 0
   * reloads every entity; otherwise only that beId's entry is replaced and the others keep their
   * current value. It then rebuilds the "trdg_stockTranType" option pattern from all inventory
   * modules.
   */
  public static void reInitFlowSource(Object inKey){
    StringBuilder sb = new StringBuilder();
    // Rows with beId 0 are never loaded, so no entry is cached under key 0.
    sb.append("select * from bsflowsource where beId != 0");
    if (ConvertLib.toLong(inKey) != 0)
      sb.append(" and beId = " + ConvertLib.toLong(inKey));
    
    SqlTable flowSource = CawDs.getSqlResult(sb.toString());
    if (flowSource != null && flowSource.size() > 0) {
     // split the flow sources per business entity
     SqlTable beList = MacSqlTableLib.selectDistinctTable(flowSource, "beId");
     for(int rec = 1; rec <= beList.size();rec++) {
       Long beId = beList.getLong(rec,"beId");
       // genEmptyCopy supplies the target with the source's columns; the anonymous condition
       // decides which source row (incRow) is appended to it.
       SqlTable myTable = flowSource.genEmptyCopy();
       ITableAppend append = new TableAppendAuto(myTable,flowSource) {
         public boolean condition() {
           return flowSource.getLong(incRow,"beId") == beId;
         }
       };
       append.action();
       CawCache.putObject("erp_viewSetting", beId, myTable);
     }
    }
    
    // The builder is reused for the second query, which ignores inKey, so the stock type pattern
    // always covers every entity.
    sb.setLength(0);
    sb.append("select distinct module from bsflowsource where isInventory = 1");
    SqlTable stkModule = CawDs.getSqlResult(sb.toString());
    // Module tables from each registered ModuleSettingHelper are appended to the database result.
    // No de-duplication is done here, so a module returned by both sources can appear twice.
    List<ModuleSettingHelper> moduleSettingHelpers = TradeUtil.getModuleSettingHelper();
    if (moduleSettingHelpers != null && moduleSettingHelpers.size() > 0) {
      for (ModuleSettingHelper moduleSettingHelper : moduleSettingHelpers) {
        SqlTable module = moduleSettingHelper.getStkModule();
        if (module != null && module.size() > 0) {
          SqlTableLib.append(stkModule, module);
        }
      }

    }

    if (stkModule != null && stkModule.size() > 0) {
      //生成pattern
      OptionsPattern pattern = new OptionsPattern();
      pattern.setCode("trdg_stockTranType");
      pattern.setType("options");
      pattern.setValueClass("String");
      List<OptionItem> items = new ArrayList<OptionItem>();
      for (int i = 1; i <= stkModule.size(); i++) {
        String module = stkModule.getValueStr(i, "module");
        Module m = CawGlobal.getModule(module);
        // Modules that CawGlobal does not know are skipped, so every item has a label from
        // Module.getMess().
        if (m != null) {
          OptionItem item = new OptionItem();
          item.setValue(module);
          item.setLabel(m.getMess());
          items.add(item);
        }
      }
      pattern.setItems(items);
      // The pattern is stored under its own code, replacing any earlier "trdg_stockTranType"
      // pattern.
      CawCache.putObject("patternCache", pattern.getCode(), pattern);
    }
  }

  /**
   * Caches stock settings per business entity under "trdg_stkConf" as a two-element list: a
   * one-row copy of the mainstkconf header, followed by the stockconf rows whose beId matches that
   * header's beId. The key narrows the header by id and the details by hId.
   */
  public static void reInitStockConf(Object inKey) {
    StringBuilder sb = new StringBuilder();
    sb.append("select * from mainstkconf where id != 0");
    if (ConvertLib.toLong(inKey) != 0)
      sb.append(" and id = " + ConvertLib.toLong(inKey));
    sb.append(";");
    sb.append("select * from stockconf where id != 0");
    if (ConvertLib.toLong(inKey) != 0)
      sb.append(" and hId = " + ConvertLib.toLong(inKey));
    sb.append(";");

    // Both selects run as one batch; the results come back in statement order, and only a result
    // of exactly two tables is used.
    List<SqlTable> setting = CawDs.getSqlResults(sb.toString());
    if (setting != null && setting.size() == 2) {
      SqlTable mainstkconf = setting.get(0);
      SqlTable stockconf = setting.get(1);

      // Detail rows are grouped by beId, not by hId, so each header picks up every loaded detail
      // row of its entity.
      for(int rec = 1; rec <= mainstkconf.size();rec++) {
        Long beId = mainstkconf.getLong(rec,"beId");

        SqlTable v_stockconf = stockconf.genEmptyCopy();
        ITableAppend stkAppend = new TableAppendAuto(v_stockconf,stockconf) {
          public boolean condition() {
            return stockconf.getLong(incRow,"beId") == beId;
          }
        };
        stkAppend.action();

        List<SqlTable> stkConf = new ArrayList<>();
        // copyRow isolates this header row, so each cached list holds only its own header.
        stkConf.add(SqlTableLib.copyRow(rec, mainstkconf));
        stkConf.add(v_stockconf);

        CawCache.putObject("trdg_stkConf",beId,stkConf);
      }
    }
  }

  /**
   * Caches availability settings per business entity under "erp_availConf" as a list of three
   * tables: header row, formula rows, type rows. It then reloads the global availType, qtyType and
   * availsourceconf tables and rebuilds the "maxAvail" pattern, whatever inKey is.
   */
  public static void reInitAvailConf(Object inKey) {
    StringBuilder sb = new StringBuilder();
    sb.append("select * from mainavailconf where id != 0");
    if (ConvertLib.toLong(inKey) != 0)
      sb.append(" and id = " + ConvertLib.toLong(inKey));
    sb.append(";");
    sb.append("select * from availformulaconf where id != 0");
    if (ConvertLib.toLong(inKey) != 0)
      sb.append(" and hId = " + ConvertLib.toLong(inKey));
    sb.append(";");
    sb.append("select * from availtypeconf where id != 0");
    if (ConvertLib.toLong(inKey) != 0)
      sb.append(" and hId = " + ConvertLib.toLong(inKey));
    sb.append(";");

    // The three results must come back in statement order; any count other than three skips the
    // per-entity cache but not the global reloads below.
    List<SqlTable> setting = CawDs.getSqlResults(sb.toString());
    if (setting != null && setting.size() == 3) {
      SqlTable mainavailconf = setting.get(0);
      SqlTable availformulaconf = setting.get(1);
      SqlTable availtypeconf = setting.get(2);
      // The formula and type rows are each filtered by the header's beId, the same way as in
      // reInitStockConf.
      for(int rec = 1; rec <= mainavailconf.size();rec++) {
        Long beId = mainavailconf.getLong(rec,"beId");

        SqlTable v_availformulaconf = availformulaconf.genEmptyCopy();
        ITableAppend formulaAppend = new TableAppendAuto(v_availformulaconf,availformulaconf) {
          public boolean condition() {
            return availformulaconf.getLong(incRow,"beId") == beId;
          }
        };
        formulaAppend.action();

        SqlTable v_availtypeconf = availtypeconf.genEmptyCopy();
        ITableAppend availtypeAppend = new TableAppendAuto(v_availtypeconf,availtypeconf) {
          public boolean condition() {
            return availtypeconf.getLong(incRow,"beId") == beId;
          }
        };
        availtypeAppend.action();

        List<SqlTable> availConf = new ArrayList<>();
        availConf.add(SqlTableLib.copyRow(rec, mainavailconf));
        availConf.add(v_availformulaconf);
        availConf.add(v_availtypeconf);

        CawCache.putObject("erp_availConf",beId,availConf);
      }
    }

    //availType
    SqlTable availType = CawDs.getSqlResult("select * from availtype where hId = 0 and id != 0");
    CawCache.putObject("erp_availType", 0L,availType);
    
    //qtyType
    SqlTable qtyType = CawDs.getSqlResult("select * from qtytype where hId = 0 and id != 0");
    CawCache.putObject("erp_qtyType", 0L,qtyType);
    
    //availSource
    SqlTable availsourceconf = CawDs.getSqlResult("select * from availsourceconf where hId = 0 and id != 0");
    CawCache.putObject("erp_availSource", 0L,availsourceconf);

    //generate pattern
    ArrayList<OptionItem> availTypeItems = new ArrayList<>();
    // Expired types are left out of the pattern. A type with id 5 and code "ABC" gives value
    // "avail_5" and the message key "ce01_trdg.availType_ABC" as its label.
    for(int i = 1;i <= availType.size(); i++) {
      if (availType.getBoolean(i,"expired") == false) {
        OptionItem item = new OptionItem();
        item.setValue("avail_" + availType.getValueStr(i,"id"));
        item.setLabel("ce01_trdg.availType_" + availType.getString(i,"code"));
        availTypeItems.add(item);
      }
    }

    // The "maxAvail" pattern is replaced even when no type qualifies, leaving it with an empty
    // item list.
    OptionsPattern pattern = new OptionsPattern();
    pattern.setCode("maxAvail");
    pattern.setType("options");
    pattern.setValueClass("String");
    pattern.setItems(availTypeItems);
    CawCache.putObject("patternCache", pattern.getCode(), pattern);
  }

  /**
   * Stores all mainlotnoconf rows with a positive beId as one table under key 0, alongside the
   * per-entity entries that reInitLotnoConf writes.
   */
  public static void reInitMainLotnoConf() {
    SqlTable mainlotnoconf = CawDs.getSqlResult("select * from mainlotnoconf where beId > 0");
    CawCache.putObject("trdg_mainLotnoConf",0,mainlotnoconf);
  }

  /**
   * Caches lot number settings per business entity under "trdg_lotnoConf" as a list of four
   * tables: header, lotnoconf, lotnoassconf and genlotnorule rows. It finishes by refreshing the
   * combined mainlotnoconf table.
   */
  public static void reInitLotnoConf(Object inKey) {
    StringBuilder sb = new StringBuilder();
    sb.append("select a.*,");
    // The two left joins add the lotcost ids for lotnoType 1 and 2 to each header row; ifnull
    // turns a missing match into 0.
    sb.append(" ifnull(b.id, 0) as lotNoNSId,");
    sb.append(" ifnull(c.id, 0) as lotNoProId");
    sb.append(" from mainlotnoconf a");
    sb.append(" left outer join lotcost b on a.beId = b.beId and b.lotnoType = 1");
    sb.append(" left outer join lotcost c on a.beId = c.beId and c.lotnoType = 2");
    sb.append(" where a.id != 0");
    if (ConvertLib.toLong(inKey) != 0)
      sb.append(" and a.id = " + ConvertLib.toLong(inKey));
    sb.append(";");
    sb.append("select * from lotnoconf where id != 0");
    if (ConvertLib.toLong(inKey) != 0)
      sb.append(" and hId = " + ConvertLib.toLong(inKey));
    sb.append(";");
    sb.append("select * from lotnoassconf where id != 0");
    if (ConvertLib.toLong(inKey) != 0)
      sb.append(" and hId = " + ConvertLib.toLong(inKey));
    sb.append(";");
    sb.append("select * from genlotnorule where id != 0");
    if (ConvertLib.toLong(inKey) != 0)
      sb.append(" and hId = " + ConvertLib.toLong(inKey));
    sb.append(";");

    List<SqlTable> setting = CawDs.getSqlResults(sb.toString());
    // The four results must come back in statement order; any other count skips the per-entity
    // cache.
    if (setting != null && setting.size() == 4) {
      SqlTable mainlotnoconf = setting.get(0);
      SqlTable lotnoconf = setting.get(1);
      SqlTable lotnoassconf = setting.get(2);
      SqlTable genlotnorule = setting.get(3);
      for(int rec = 1; rec <= mainlotnoconf.size();rec++) {
        Long beId = mainlotnoconf.getLong(rec,"beId");

        SqlTable v_lotnoconf = lotnoconf.genEmptyCopy();
        ITableAppend lotnoAppend = new TableAppendAuto(v_lotnoconf,lotnoconf) {
          public boolean condition() {
            return lotnoconf.getLong(incRow,"beId") == beId;
          }
        };
        lotnoAppend.action();

        SqlTable v_lotnoassconf = lotnoassconf.genEmptyCopy();
        ITableAppend lotnoassAppend = new TableAppendAuto(v_lotnoassconf,lotnoassconf) {
          public boolean condition() {
            return lotnoassconf.getLong(incRow,"beId") == beId;
          }
        };
        lotnoassAppend.action();

        SqlTable v_genlotnorule = genlotnorule.genEmptyCopy();
        ITableAppend lotnoruleAppend = new TableAppendAuto(v_genlotnorule,genlotnorule) {
          public boolean condition() {
            return genlotnorule.getLong(incRow,"beId") == beId;
          }
        };
        lotnoruleAppend.action();

        List<SqlTable> lotnoConf = new ArrayList<>();
        lotnoConf.add(SqlTableLib.copyRow(rec, mainlotnoconf));
        lotnoConf.add(v_lotnoconf);
        lotnoConf.add(v_lotnoassconf);
        lotnoConf.add(v_genlotnorule);

        CawCache.putObject("trdg_lotnoConf",beId,lotnoConf);
      }
    }

    // Always reloads the full combined table, even when inKey narrowed the per-entity refresh to
    // one header.
    reInitMainLotnoConf();
  }

  /**
   * Caches, per business entity under "trdg_lotnoLookupAttr", a two-column table of attrCode and
   * the name of its search pattern. Here the key narrows by beId, not by header id.
   */
  public static void reInitLotnoLookupAttr(Object inKey) {
    StringBuffer sb = new StringBuffer();
    sb.append("select a.* from lotnoattrdef a where a.attrCode like 'lotnoLookupAttr%'");
    if (ConvertLib.toLong(inKey) != 0L)
      sb.append(" and a.beId = " + ConvertLib.toLong(inKey));
    // The ordering by beId is what the grouping loop below relies on, since it flushes a group
    // whenever beId changes.
    sb.append(" order by a.beId ");
    
    SqlTable lotnoattrdef = CawDs.getSqlResult(sb.toString());
    if (lotnoattrdef != null && lotnoattrdef.size() > 0) {
      // The grouping loop streams rows into one reusable table. For beIds 1, 1, 2, rows one and
      // two accumulate; at row three the pair is cached under 1 and the table is cleared; after
      // the loop, the single row is cached under 2.
      long beId = 0;
      SqlTable cache = new SqlTable();
      cache.addField(new SqlTableField("attrCode", String.class));
      cache.addField(new SqlTableField("pattern", String.class));
      for (int i = 1; i <= lotnoattrdef.size(); i++) {
        // The beId != 0 test stops a flush before the first row, when nothing has accumulated yet.
        if (beId != 0 && beId != lotnoattrdef.getLong(i, "beId")) {
          //cache
          SqlTable temp = ClassLib.copyObject(cache);
          CawCache.putObject("trdg_lotnoLookupAttr", beId, temp);
          
          //clear
          cache.clear();
        }
        
        beId = lotnoattrdef.getLong(i, "beId");
        int row = cache.addRow();
        
        cache.setValue(row, "attrCode", lotnoattrdef.getString(i, "attrCode"));
        // The pattern defaults to empty and is replaced only when a source is set and a matching
        // StSearchInfo is in its cache.
        cache.setValue(row, "pattern", "");
        
        if (!lotnoattrdef.getString(i, "source").isEmpty()) {
          StSearchInfo search = (StSearchInfo) CawCache.getObject(StSearchInfo.CACHE_KEY, lotnoattrdef.getString(i, "source"));
          if (search != null) 
            cache.setValue(row, "pattern", search.getName());
        }
      }

      // Flushes the last group, which the in-loop check never reaches because no further beId
      // change follows it.
      if (beId > 0) {
        SqlTable temp = ClassLib.copyObject(cache);
        CawCache.putObject("trdg_lotnoLookupAttr", beId, temp);
      }
    }
  }

  /**
   * Caches, per business entity under "trdg_tradingSetting", a map of the trading file header row
   * and its five detail tables. Registered TradingSettingHelpers can add entries to the map, and
   * TradeUtil.addModuleTrans is applied to it before it is stored.
   */
  public static void reInitTradingSetting(Object inKey) {
    Module module = CawGlobal.getModule("tradingFile");
    // The header table name comes from the "tradingFile" module metadata, not a fixed name.
    String mainTable = module.getMainTable();
    StringBuffer mainSql = new StringBuffer();
    mainSql.append("select * from " + mainTable + " where id != 0 ");
    if (ConvertLib.toLong(inKey) != 0)
      mainSql.append(" and id = " + ConvertLib.toLong(inKey));
    mainSql.append(";");
    mainSql.append("select *  from moduleorigin where id != 0 ");
    if (ConvertLib.toLong(inKey) != 0)
      mainSql.append(" and hId = " + ConvertLib.toLong(inKey));
    mainSql.append(";");
    mainSql.append("select *  from priceorigin where id != 0 ");
    if (ConvertLib.toLong(inKey) != 0)
      mainSql.append(" and hId = " + ConvertLib.toLong(inKey));
    mainSql.append(";");
    mainSql.append("select *  from descorigin where id != 0 ");
    if (ConvertLib.toLong(inKey) != 0)
      mainSql.append(" and hId = " + ConvertLib.toLong(inKey));
    mainSql.append(";");
    mainSql.append("select *  from moduletran where id != 0 ");
    if (ConvertLib.toLong(inKey) != 0)
      mainSql.append(" and hId = " + ConvertLib.toLong(inKey));
    mainSql.append(";");

    mainSql.append("select *  from trdgfooter where id != 0 ");
    if (ConvertLib.toLong(inKey) != 0) mainSql.append(" and hId = " + ConvertLib.toLong(inKey));
    mainSql.append(";");

    List<SqlTable> setting = CawDs.getSqlResults(mainSql.toString());
    // Six tables must come back, in statement order, for anything to be cached.
    if (setting != null && setting.size() == 6) {


      SqlTable tradingFile = setting.get(0);
      SqlTable moduleorigin = setting.get(1);
      SqlTable priceorigin = setting.get(2);
      SqlTable descorigin = setting.get(3);
      SqlTable moduletran = setting.get(4);
      SqlTable trdgfooter = setting.get(5);

      for(int rec = 1; rec <= tradingFile.size();rec++) {
        Long id = tradingFile.getLong(rec,"id");

        // Unlike the other reInit methods, detail rows here are matched by hId to the header id.
        SqlTable v_moduleorigin = moduleorigin.genEmptyCopy();
        ITableAppend moduleAppend = new TableAppendAuto(v_moduleorigin,moduleorigin) {
          public boolean condition() {
            return moduleorigin.getLong(incRow,"hId") == id;
          }
        };
        moduleAppend.action();

        SqlTable v_priceorigin = priceorigin.genEmptyCopy();
        ITableAppend priceAppend = new TableAppendAuto(v_priceorigin,priceorigin) {
          public boolean condition() {
            return priceorigin.getLong(incRow,"hId") == id;
          }
        };
        priceAppend.action();

        SqlTable v_descorigin = descorigin.genEmptyCopy();
        ITableAppend descAppend = new TableAppendAuto(v_descorigin,descorigin) {
          public boolean condition() {
            return descorigin.getLong(incRow,"hId") == id;
          }
        };
        descAppend.action();

        SqlTable v_moduletran = moduletran.genEmptyCopy();
        ITableAppend tranAppend = new TableAppendAuto(v_moduletran,moduletran) {
          public boolean condition() {
            return moduletran.getLong(incRow,"hId") == id;
          }
        };
        tranAppend.action();

        SqlTable v_trdgfooter = trdgfooter.genEmptyCopy();
        ITableAppend footerAppend = new TableAppendAuto(v_trdgfooter,trdgfooter) {
          public boolean condition() {
            return trdgfooter.getLong(incRow,"hId") == id;
          }
        };
        footerAppend.action();

        Map<String,SqlTable> tradingSetting = new HashMap<>();
        tradingSetting.put("tradingfile",SqlTableLib.copyRow(rec, tradingFile));
        tradingSetting.put("moduleorigin",v_moduleorigin);
        tradingSetting.put("priceorigin",v_priceorigin);
        tradingSetting.put("descorigin",v_descorigin);
        tradingSetting.put("moduletran",v_moduletran);
        tradingSetting.put("trdgfooter",v_trdgfooter);

        // The helper list is fetched again for every header row, and each helper receives the same
        // map in list order.
        List<TradingSettingHelper> tradingSettingHelpers = TradeUtil.getTradingSettingHelper();
    
        if (tradingSettingHelpers != null && tradingSettingHelpers.size() > 0) {
          for (TradingSettingHelper tradingSettingHelper : tradingSettingHelpers) {
            tradingSettingHelper.addTradingSettingData(tradingSetting);
          }
        }

        // Runs after the helpers, so it sees any entries they added.
        TradeUtil.addModuleTrans(tradingSetting, v_moduletran);

        // The map is keyed by the header row's beId, even though its details were matched by id.
        CawCache.putObject("trdg_tradingSetting",tradingFile.getLong(rec,"beId"),tradingSetting);
      }
    }
  }
  
  /**
   * Creates the per-entity reference code views that are missing from the configured schema; views
   * that already exist are left as they are. Each tradingfile row needs two views. For beIds 3 and
   * 7 the lookup list is 'v_venref_3', 'v_cusref_3', 'v_venref_7', 'v_cusref_7'.
   */
  public static void updateRefView() {
    SqlTable tradingFile = CawDs.getSqlResult("select * from tradingfile where id != 0 ");
    if (tradingFile != null && tradingFile.size() > 0) {
      StringBuffer refCodeSql = new StringBuffer();
      refCodeSql.append("select TABLE_NAME as viewName from information_schema.VIEWS where TABLE_SCHEMA = '" + CawLib.getConfig("caw.database.dbname") + "' AND TABLE_NAME in (");
      for (int rec = 1; rec <= tradingFile.size(); rec++) {
        Long beId = tradingFile.getLong(rec, "beId");
        refCodeSql.append("'v_venref_").append(beId).append("', ").append("'v_cusref_").append(beId).append("'");
        // The separator is added between pairs but not after the last one, keeping the IN list
        // valid.
        if (rec != tradingFile.size()) refCodeSql.append(", ");
      }
      refCodeSql.append(")");

      SqlTable refCodeView = CawDs.getSqlResult(refCodeSql.toString());
      // Indexes the existing views by name; a seek result below 1 is treated as absent and
      // triggers creation.
      TableStaticIndexAdapter refCodeIndex = new TableStaticIndexAdapter(refCodeView) {
        public String getIndexKey() {
          return src.getString(srcRow, "viewName");
        }
      };
      refCodeIndex.action();

      for (int rec = 1; rec <= tradingFile.size(); rec++) {
        Long beId = tradingFile.getLong(rec, "beId");
        if (refCodeIndex.seek("v_venref_" + beId) < 1)
          createRefCodeView("purchase", beId);
        if (refCodeIndex.seek("v_cusref_" + beId) < 1)
          createRefCodeView("sales", beId);
      }
    }
  }
  
  /**
   * Builds one view that unions reference codes from the customer or vendor master reference
   * tables with those from trading module footers. "purchase" maps to venId and v_venref_, "sales"
   * to cusId and v_cusref_; any other value logs an error and creates nothing.
   */
  private static void createRefCodeView(String tableName, long beId) {
    SqlTable latestData = null;
    String refField = "";
    String viewName = "";
    String mainRefTable = "";
    if ("purchase".equals(tableName)) {
      latestData = TradeUtil.getPurchaseTranSetting(beId);
      refField = "venId";
      viewName = "v_venref_" + beId;
      mainRefTable = "mainvenref";
    } else if ("sales".equals(tableName)) {
      latestData = TradeUtil.getSalesTranSetting(beId);
      refField = "cusId";
      viewName = "v_cusref_" + beId;
      mainRefTable = "maincusref";
    } else {
      CawLog.error("cannot create view of refCode");
      return;
    }
    // The first flag makes each later select start with a union. The master select below clears
    // it, so every module select gets the separator.
    boolean first = true;
    StringBuffer sql = new StringBuffer();
    if ("sales".equals(tableName)) {
      // The master select reads shared rows (beId 0) as well as this entity's. It fills tDate with
      // a fixed date, sourceLot with an empty string and isPromMaster with 1, so its columns match
      // the module selects for the union.
      sql.append("select b.id, b.beId, b.").append(refField).append(" , a.refCode, a.proId, b.id as sourceId, CAST('19000101' AS DATE) tDate, b.code as sourceCode, b.ce01Module as sourceType \n");
      sql.append(", b.status, cast('' as char(4)) as sourceLot, b.expiredDate");
      sql.append(", cast(1 as decimal(1, 0)) as isPromMaster");
      sql.append(" \nfrom cusreft a, ").append(mainRefTable).append(" b where a.hId = b.id and a.refCode != '' and b.status = 'Y' and ( b.beId = 0 or b.beId = ").append(beId).append(")");
      first = false;
    } else if ("purchase".equals(tableName)) {
      sql.append("select b.id, b.beId, b.").append(refField).append(" , a.refCode, a.proId, b.id as sourceId, CAST('19000101' AS DATE) tDate, b.code as sourceCode, b.ce01Module as sourceType \n");
      sql.append(", b.status, cast('' as char(4)) as sourceLot, b.expiredDate");
      sql.append(", cast(1 as decimal(1, 0)) as isPromMaster");
      sql.append(" \nfrom venreft a, ").append(mainRefTable).append(" b where a.hId = b.id and a.refCode != '' and b.status = 'Y'  and ( b.beId = 0 or b.beId = ").append(beId).append(")");
      first = false;
    }

    // Only modules marked selected in the transaction setting are added, and only when they define
    // a "mainFooter" table.
    for (int i = 1; i <= latestData.size(); i++) {
      if (latestData.getBoolean(i, "selected")) {
        Module module = CawGlobal.getModule(latestData.getString(i, "module"));
        if (module != null && module.getParam().containsKey("mainFooter")) {
          String mainTable = module.getMainTable();
          // The master reference table is skipped because the first select already covers it.
          if (mainRefTable.equals(mainTable)) continue;
          String footerTable = module.getParam().get("mainFooter");

          DdTable datadict = CawGlobal.getDDTable(mainTable);
          // A module is added only when its main table has the partner column and its footer table
          // has refCode. Otherwise the union select would refer to columns that do not exist.
          if (!datadict.getColumn().containsKey(refField)) continue;

          datadict = CawGlobal.getDDTable(footerTable);
          if (!datadict.getColumn().containsKey("refCode")) continue;

          if(!first) sql.append("\n union \n");
          first = false;
          // Module rows take tDate and lot from the document, set isPromMaster to 0, and cover
          // only this entity, not shared beId 0 rows.
          sql.append("select b.id, b.beId, b.").append(refField).append(" , a.refCode, a.proId, b.id as sourceId, b.tDate, b.code as sourceCode, b.ce01Module as sourceType \n");
          sql.append(", b.status, a.lot as sourceLot, b.expiredDate");
          sql.append(", cast(0 as decimal(1, 0)) as isPromMaster");
          sql.append(" \nfrom ").append(footerTable).append(" a, ").append(mainTable).append(" b where a.hId = b.id and a.refCode != '' and b.status = 'Y' and b.beId = ").append(beId);
        }
      }
    }

    if(sql.length() != 0) {
      StringBuilder sb = new StringBuilder();
      // Removes any table that has the view's name, which would otherwise block creating the view.
      sb.append("drop table if exists " + viewName + ";");
      sb.append("create or replace view " + viewName + " as \n");
      // The drop and create prefix goes in front of the union, so the batch runs as one drop
      // followed by one create view statement.
      sql.insert(0, sb.toString());
      CawDs.getSqlResult(sql.toString());
    }
  }

  /**
   * Makes sure views v_lotnoattr1 through v_lotnoattrN exist, where N is
   * TradeStaticVar.numLotnoAttr; views that already exist are kept unchanged.
   */
  public static void updateLookupView() {
    SqlTable lotnoLookupView = CawDs.getSqlResult("select TABLE_NAME as viewName from information_schema.VIEWS where TABLE_SCHEMA = '" + CawLib.getConfig("caw.database.dbname") + "' AND TABLE_NAME like 'v_lotnoattr%'");
    TableStaticIndexAdapter lotnoLookupIndex = new TableStaticIndexAdapter(lotnoLookupView) {
      public String getIndexKey() {
        return src.getString(srcRow, "viewName");
      }
    };
    lotnoLookupIndex.action();

    for(int i = 1;i <= TradeStaticVar.numLotnoAttr; i++){
      if (lotnoLookupIndex.seek("v_lotnoattr" + i) < 1){
        String viewName = "v_lotnoattr" + i;
        StringBuilder sb = new StringBuilder();
        sb.append("drop table if exists " + viewName + ";");
        sb.append("create or replace view " + viewName);
        // A missing view is created as a one-row placeholder with columns id, code, desc, beId and
        // lotNoId; desc is quoted because it is an SQL keyword.
        CawDs.getSqlResult(sb.toString() + " as SELECT 0 as id, '' as code, '' as `desc`, 0 as beId, 0 as lotNoId");
      }
    }
  }

  /**
   * For each module cached under "trdg_priceOrigin" or "trdg_descOrigin", builds an option pattern
   * from its origin options. It then points the main table's upOrigin or descOrigin column at that
   * pattern. Modules with no origin, no module metadata, no data dictionary table or no such
   * column are skipped.
   */
  public static void processOriginPattern(boolean isPrice) {
    String cacheName = isPrice ? "trdg_priceOrigin" : "trdg_descOrigin";

    List<String> moduleList = CawCache.getCache(cacheName).getKeys();

    for(String moduleName : moduleList) {
      ModuleOrigin origin = (ModuleOrigin) CawCache.getObject(cacheName, moduleName);
      if(origin == null) continue;

      Module module = CawGlobal.getModule(moduleName);
      if (module == null) continue;

      DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());
      if (mainTable == null) continue;

      String colName = (isPrice == true)? "upOrigin" : "descOrigin";
      if(mainTable.getColumn().containsKey(colName)) {
        // The column obtained from ClassLib.copyObject is given the new pattern code and put back
        // under the same name, so later lookups of the column get the new pattern.
        DdColumn newColumn = ClassLib.copyObject(mainTable.getColumn().get(colName));

        // generate new pattern
        OptionsPattern pattern = new OptionsPattern();
        // The code joins the module name and the column name; module X with price origins gives
        // "trdg_XupOrigin".
        pattern.setCode("trdg_" + moduleName + colName);
        pattern.setType("options");
        pattern.setValueClass("String");

        List<OptionItem> items = new ArrayList<>();
        // Items follow the key order of the options map, and each value is the source type key.
        for(String sourceType : origin.getOptions().keySet()) {
          OriginOption option = origin.getOptions().get(sourceType);
          PriceDescOrigin object = (PriceDescOrigin) CawCache.getObject("trdg_pricedescOrigin", option.getOrigin());
          OptionItem item = new OptionItem();
          item.setValue(sourceType);
          item.setLabel(option.getLabel());
          // A blank option label falls back to the message of the PriceDescOrigin cached under the
          // option's origin; if that is not cached, the label stays blank.
          if(StringLib.isEmpty(option.getLabel()) && object != null) item.setLabel(object.getMess());
          items.add(item);

        }
        pattern.setItems(items);

        newColumn.setDefPattern(pattern.getCode());
        mainTable.getColumn().put(colName, newColumn);

        CawCache.putObject("patternCache", pattern.getCode(), pattern);
      }

    }
  }

  /**
   * Sets decimal places and limits on the cached trading number patterns. It uses the largest
   * decimal count that any tradingfile row sets for each kind, so every entity's values fit.
   * Patterns missing from "patternCache" are skipped.
   */
  public static void updatePatternDecimal() {
    StringBuilder sb = new StringBuilder();
    sb.append("select max(qtyDeci) as qtyDeci,");
    sb.append(" max(qtyStkDeci) as qtyStkDeci,");
    sb.append(" max(dualQtyDeci) as qtyDualDeci,");
    sb.append(" max(upDeci) as upDeci,");
    sb.append(" max(ucDeci) as ucDeci ");
    sb.append(" from tradingfile where id != 0;");
    SqlTable tradingFile = CawDs.getSqlResult(sb.toString());
    if(tradingFile != null && tradingFile.size() > 0) {
      NumberPattern trdg_salesPurQty = (NumberPattern) CawCache.getObject("patternCache", "trdg_salesPurQty");
      if(trdg_salesPurQty != null) {
        // The aggregate query yields a single row, so row 1 holds every maximum.
        int qtyDeci = (int) tradingFile.getValue(1, "qtyDeci");
        trdg_salesPurQty.setDecimal(qtyDeci);
        // The fraction is taken from a string of eight nines, so decimals from 0 to 8 are covered.
        // qtyDeci 2 gives "0.99", and the maximum becomes 9999999.99; qtyDeci 0 adds nothing and
        // gives 9999999.0.
        trdg_salesPurQty.setMax(9999999.00 + (qtyDeci == 0 ? 0.00 : ConvertLib.toDouble("0.99999999".substring(0, qtyDeci + 2) )));
        // Quantities get a minimum that mirrors the maximum, e.g. -9999999.99, so negative
        // quantities are accepted.
        trdg_salesPurQty.setMin((-1) * trdg_salesPurQty.getMax());
        CawCache.putObject("patternCache", trdg_salesPurQty.getCode(), trdg_salesPurQty);
      }
      // The "_a" variant gets the same decimals and maximum, but its minimum is not changed here.
      NumberPattern trdg_salesPurQty_a = (NumberPattern) CawCache.getObject("patternCache", "trdg_salesPurQty_a");
      if(trdg_salesPurQty_a != null) {
        int qtyDeci = (int) tradingFile.getValue(1, "qtyDeci");
        trdg_salesPurQty_a.setDecimal(qtyDeci);
        trdg_salesPurQty_a.setMax(9999999.00 + (qtyDeci == 0 ? 0.00 : ConvertLib.toDouble("0.99999999".substring(0, qtyDeci + 2) )));
        CawCache.putObject("patternCache", trdg_salesPurQty_a.getCode(), trdg_salesPurQty_a);
      }
      NumberPattern trdg_salesPurUp = (NumberPattern) CawCache.getObject("patternCache", "trdg_salesPurUp");
      if(trdg_salesPurUp != null) {
        int upDeci = (int) tradingFile.getValue(1, "upDeci");
        trdg_salesPurUp.setDecimal(upDeci);
        // Prices allow one more integer digit than quantities. upDeci 3 gives 99999999.999, and no
        // minimum is set.
        trdg_salesPurUp.setMax(99999999.0 + (upDeci == 0 ? 0.0 : ConvertLib.toDouble("0.99999999".substring(0, upDeci + 2) )));
        CawCache.putObject("patternCache", trdg_salesPurUp.getCode(), trdg_salesPurUp);
      }
      NumberPattern trdg_stockQty = (NumberPattern) CawCache.getObject("patternCache", "trdg_stockQty");
      if(trdg_stockQty != null) {
        // Stock quantities use qtyStkDeci, which can differ from the quantity decimals used for
        // sales and purchase.
        int qtyDeci = (int) tradingFile.getValue(1, "qtyStkDeci");
        trdg_stockQty.setDecimal(qtyDeci);
        trdg_stockQty.setMax(9999999.00 + (qtyDeci == 0 ? 0.00 : ConvertLib.toDouble("0.99999999".substring(0, qtyDeci + 2) )));
        trdg_stockQty.setMin((-1) * trdg_stockQty.getMax());
        CawCache.putObject("patternCache", trdg_stockQty.getCode(), trdg_stockQty);
      }
      NumberPattern trdg_stockQty_a = (NumberPattern) CawCache.getObject("patternCache", "trdg_stockQty_a");
      if(trdg_stockQty_a != null) {
        int qtyDeci = (int) tradingFile.getValue(1, "qtyStkDeci");
        trdg_stockQty_a.setDecimal(qtyDeci);
        trdg_stockQty_a.setMax(9999999.00 + (qtyDeci == 0 ? 0.00 : ConvertLib.toDouble("0.99999999".substring(0, qtyDeci+2) )));
        CawCache.putObject("patternCache", trdg_stockQty_a.getCode(), trdg_stockQty_a);
      }
      NumberPattern trdg_stockUp = (NumberPattern) CawCache.getObject("patternCache", "trdg_stockUp");
      if(trdg_stockUp != null) {
        // The stock unit price pattern takes its decimals from ucDeci, not upDeci.
        int upDeci = (int) tradingFile.getValue(1, "ucDeci");
        trdg_stockUp.setDecimal(upDeci);
        trdg_stockUp.setMax(99999999.0 + (upDeci == 0 ? 0.0 : ConvertLib.toDouble("0.99999999".substring(0, upDeci + 2) )));
        CawCache.putObject("patternCache", trdg_stockUp.getCode(), trdg_stockUp);
      }
      NumberPattern trdg_dualQty = (NumberPattern) CawCache.getObject("patternCache", "trdg_dualQty");
      if(trdg_dualQty != null) {
        // qtyDualDeci is the alias given to the maximum of dualQtyDeci in the query above.
        int qtyDeci = (int) tradingFile.getValue(1, "qtyDualDeci");
        trdg_dualQty.setDecimal(qtyDeci);
        trdg_dualQty.setMax(9999999.00 + (qtyDeci == 0 ? 0.00 : ConvertLib.toDouble("0.99999999".substring(0, qtyDeci+2) )));
        trdg_dualQty.setMin((-1) * trdg_dualQty.getMax());
        CawCache.putObject("patternCache", trdg_dualQty.getCode(), trdg_dualQty);
      }
    }


  }
}
