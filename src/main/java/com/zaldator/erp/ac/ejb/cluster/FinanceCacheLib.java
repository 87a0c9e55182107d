/*
 * Loads accounting configuration tables with SQL and stores them in CawCache, one static reload
 * method per cache, called by the cluster listeners in this package with their key. Where a method
 * narrows its query by the key, it does so only when ConvertLib.toLong(key) is nonzero; otherwise
 * every row is loaded. Child rows are split per parent by an anonymous TableAppendAuto whose
 * condition() compares the source row incRow with the parent's id or beId, and the result is
 * stored beside a one-row copy of the parent. These methods only put entries, so a cache key whose
 * rows are gone from the database keeps its old value.
 */
package com.zaldator.erp.ac.ejb.cluster;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FinanceCacheLib {

  /**
   * Caches each aicodesetting row as a one-row table under ac_aiCodeSetting, keyed by its aiCode;
   * a nonzero key reloads only rows with that aiCode.
   */
  public static void reInitAICodeSetting(Object key) {
    StringBuilder sb = new StringBuilder();
    // The fixed id != 0 condition lets the optional filter always begin with and.
    sb.append("select * from ").append("aicodesetting").append(" where id !=0");
    if (ConvertLib.toLong(key) != 0) {
      sb.append(" and aiCode = " + ConvertLib.toLong(key));
    }
    SqlTable settingTable = CawDs.getSqlResult(sb.toString());
    if (settingTable != null && settingTable.size() > 0) {
      for (int i = 1; i<=settingTable.size(); i++) {
        // Copying the row keeps each cache entry down to its own row instead of the whole result.
        SqlTable aiCodeSetting = SqlTableLib.copyRow(i,settingTable);
        CawCache.putObject("ac_aiCodeSetting", settingTable.getLong(i,"aiCode"), aiCodeSetting);
      }
    }
  }
  /**
   * Runs the financeFile module's main table query and a finfooter query as one batch, then for
   * each main row caches the list [one-row copy of it, its finfooter rows] under
   * ac_financeSetting; a nonzero key narrows the main rows by id and the footers by hId.
   */
  public static void reInitFinanceSetting(Object key) {
    Module module = CawGlobal.getModule("financeFile");
    StringBuffer mainSql = new StringBuffer();
    mainSql.append("select * from ").append(module.getMainTable()).append(" where id != 0 ");
    if (ConvertLib.toLong(key) != 0) {
      mainSql.append(" and id = " + ConvertLib.toLong(key));
    }
    mainSql.append(";");
    mainSql.append("select *  from finfooter where id != 0 ");
    if (ConvertLib.toLong(key) != 0) {
      mainSql.append(" and hId = " + ConvertLib.toLong(key));
    }
    mainSql.append(";");
    List<SqlTable> setting = CawDs.getSqlResults(mainSql.toString());

    // Both result sets must be present before indexes 0 and 1 are read.
    if(setting != null && setting.size() == 2){
      SqlTable financeFile = setting.get(0);
      SqlTable finfooter = setting.get(1);
      for(int rec=1; rec<=financeFile.size(); rec++){
        Long id = financeFile.getLong(rec, "id");
        SqlTable v_finfooter =  finfooter.genEmptyCopy();
        ITableAppend footerAppend = new TableAppendAuto(v_finfooter,finfooter) {
          @Override
          public boolean condition() {
            return  finfooter.getLong(incRow, "hId")  == id ;
          }
        };
        footerAppend.action();
        List<SqlTable> settingConf = new ArrayList<>();
        settingConf.add(SqlTableLib.copyRow(rec,financeFile));
        settingConf.add(v_finfooter);
        // Keyed by beId rather than id, so of two main rows with the same beId the later one wins.
        CawCache.putObject("ac_financeSetting", financeFile.getLong(rec,"beId"), settingConf );
      }
    }
  }

  /**
   * Caches each mainaccdf row with its accdfrule and accdfrulefieldmap rows under
   * ac_voucherGenerationRule by id, records the id in the group set under
   * ac_voucherGenerationRuleSet, and then rebuilds the ac_voucherSource pattern; a nonzero key
   * narrows the header by id and the children by hId.
   */
  public static void reInitVoucherGenerationRule(Object inKey) {
    StringBuilder sb = new StringBuilder();
    sb.append("select * from mainaccdf ");
    sb.append("where id != 0");
    if (ConvertLib.toLong(inKey) != 0) {
      sb.append(" and id = " + ConvertLib.toLong(inKey));
    }
    sb.append(";");
    sb.append("select * from accdfrule ");
    sb.append("where id != 0");
    if (ConvertLib.toLong(inKey) != 0) {
      sb.append(" and hId = " + ConvertLib.toLong(inKey));
    }
    sb.append(";");
    sb.append("select * from accdfrulefieldmap ");
    sb.append("where id != 0");
    if (ConvertLib.toLong(inKey) != 0) {
      sb.append(" and hId = " + ConvertLib.toLong(inKey));
    }
    sb.append(";");

    List<SqlTable> tableList = CawDs.getSqlResults(sb.toString());
    if (tableList != null && tableList.size() > 0) {
      // Results come back in statement order: mainaccdf, accdfrule, accdfrulefieldmap.
      SqlTable mainaccdf = tableList.get(0);
      SqlTable accdfrule = tableList.get(1);
      SqlTable accdfrulefieldmap = tableList.get(2);

      for (int rec = 1; rec <= mainaccdf.size(); rec++) {
        Long id = mainaccdf.getLong(rec, "id");
        Long beId = mainaccdf.getLong(rec, "beId");
        String module = mainaccdf.getValueStr(rec, "module");
        String ce01Module = mainaccdf.getValueStr(rec, "ce01Module");

        // For beId 5, module ar and ce01Module x the key is 5^v^ar^v^x, the form
        // ClusterVoucherGenerationDeleteListener splits apart.
        String key = beId + "^v^" + module +"^v^" +ce01Module;

        // The existing set is reused, so reloading one header adds its id while keeping the ids
        // already recorded for the group.
        Set<Long> ruleSet = (Set<Long>) CawCache.getObject("ac_voucherGenerationRuleSet",key);
        if (ruleSet == null) {
          ruleSet = new HashSet<Long>();
        }

        SqlTable v_accdfrule =  accdfrule.genEmptyCopy();
        ITableAppend ruleAppend = new TableAppendAuto(v_accdfrule,accdfrule) {

          @Override
          public boolean condition() {
            return  accdfrule.getLong(incRow, "hId")  == id ;
          }
        };
        ruleAppend.action();

        SqlTable v_accdfrulefieldmap =  accdfrulefieldmap.genEmptyCopy();
        ITableAppend fieldAppend = new TableAppendAuto(v_accdfrulefieldmap,accdfrulefieldmap) {

          @Override
          public boolean condition() {
            return  accdfrulefieldmap.getLong(incRow, "hId")  == id ;
          }
        };
        fieldAppend.action();

        List<SqlTable> accdf = new ArrayList<>();
        // The cached list always holds three tables in this order: header row, rules, field maps.
        accdf.add(SqlTableLib.copyRow(rec,mainaccdf));
        accdf.add(v_accdfrule);
        accdf.add(v_accdfrulefieldmap);

        ruleSet.add(id);

        CawCache.putObject("ac_voucherGenerationRuleSet", key, ruleSet);
        CawCache.putObject("ac_voucherGenerationRule", id, accdf);
      }
    }
    // init pattern ac_voucherSource
    String sql = "select distinct module from mainaccdf where module <> '';";
    // This part runs for any key, even when no rules loaded; the jl, reRate and reRateNon entries
    // are added only if the query returned at least one module.
    SqlTable postingModule = CawDs.getSqlResult(sql);
    if (postingModule != null && postingModule.size() > 0) {
      // addRow returns the index of the new row, which setValue then fills.
      int rec = postingModule.addRow();
      postingModule.setValue(rec,"module","jl");
      rec = postingModule.addRow();
      postingModule.setValue(rec,"module","reRate");
      rec = postingModule.addRow();
      postingModule.setValue(rec,"module","reRateNon");
      OptionsPattern pattern = new OptionsPattern();
      pattern.setCode("ac_voucherSource");
      pattern.setType("options");
      pattern.setValueClass("String");
      List<OptionItem> items = new ArrayList<>();
      for (int i = 1; i <= postingModule.size(); i++) {
        String module = postingModule.getValueStr(i, "module");
        Module m = CawGlobal.getModule(module);
        // Modules that CawGlobal does not know get no option item.
        if (m != null) {
          OptionItem item = new OptionItem();
          item.setValue(module);
          item.setLabel(m.getMess());
          items.add(item);
        }
      }
      pattern.setItems(items);
      // Stored by pattern code, replacing the earlier ac_voucherSource pattern.
      CawCache.putObject("patternCache", pattern.getCode(), pattern);

    }

  }

  /**
   * Groups bsflowaccsource rows by beId and caches one table per beId under ac_bsFlowSrcSetting; a
   * nonzero key loads only that beId.
   */
  public static void reInitBsFlowSrcSetting(Object inKey) {
    StringBuilder sb = new StringBuilder();
    sb.append("select * from bsflowaccsource ");
    sb.append("where id != 0");
    if (ConvertLib.toLong(inKey) != 0) {
      sb.append(" and beId = " + ConvertLib.toLong(inKey));
    }
    SqlTable flowAccSource = CawDs.getSqlResult(sb.toString());
    if (flowAccSource != null && flowAccSource.size() > 0) {
      // The distinct beIds drive the grouping, and each group scans the full result again.
      SqlTable beList = MacSqlTableLib.selectDistinctTable(flowAccSource,"beId");
      for (int rec=1; rec<=beList.size(); rec++) {
        Long beId = beList.getLong(rec, "beId");
        SqlTable myTable =  flowAccSource.genEmptyCopy();
        ITableAppend append = new TableAppendAuto(myTable,flowAccSource) {

          @Override
          public boolean condition() {
            return  flowAccSource.getLong(incRow, "beId")  == beId ;
          }
        };
        append.action();
        CawCache.putObject("ac_bsFlowSrcSetting", beId, myTable);
      }
    }
  }

  /**
   * Loads every batchgenjloption row and caches them grouped by beId under ac_batchGenJlOption,
   * one table per beId.
   */
  public static void reInitBatchGenJlOption(Object inKey) {
    StringBuilder sb = new StringBuilder();
    sb.append("select * from batchgenjloption ");
    sb.append("where id != 0");
    if (ConvertLib.toLong(inKey) != 0) {
      sb.append(" and beId = " + ConvertLib.toLong(inKey));
    }
    SqlTable batchGenJLOption = CawDs.getSqlResult("select * from batchgenjloption;");
    if (batchGenJLOption != null && batchGenJLOption.size() > 0) {
      // One pass over the full result per distinct beId builds that beId's table.
      SqlTable beList = MacSqlTableLib.selectDistinctTable(batchGenJLOption,"beId");
      for (int rec=1; rec<=beList.size(); rec++) {
        Long beId = beList.getLong(rec, "beId");
        SqlTable myTable =  batchGenJLOption.genEmptyCopy();
        ITableAppend append = new TableAppendAuto(myTable,batchGenJLOption) {

          @Override
          public boolean condition() {
            return  batchGenJLOption.getLong(incRow, "beId")  == beId ;
          }
        };
        append.action();
        // Replaces that beId's entry; a beId absent from the result keeps its old entry.
        CawCache.putObject("ac_batchGenJlOption", beId, myTable);
      }
    }
  }

}
