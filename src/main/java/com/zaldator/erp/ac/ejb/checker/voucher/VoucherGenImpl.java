/*
 * Implements the accounting-voucher hooks that run before posting, unposting, batch generation and
 * reverting, and after a voucher is generated. Links between documents come from accdfrefsource,
 * where a source document (sourceType, sourceId) feeds a follower (tranType, tranId); journals are
 * held in maint or extmaint, and unsummarised vouchers in actempvoucher. The pre-checks stop a
 * follower from being posted before its sources, and a source from being unposted under a posted
 * follower, unless both are in the same call. checkBatchVoucher returns follower rows in the
 * column layout that afterGenerateVoucher reads; afterGenerateVoucher then copies AI fields to
 * each follower and rebuilds it once per outermost call through the per-thread REBUILT set, and
 * builds interco vouchers last. Some hooks return SQL text for the caller to run, while others run
 * their statements on the given connection.
 */
package com.zaldator.erp.ac.ejb.checker.voucher;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no instance state; the only shared state is the static per-thread REBUILT set.
 */
public class VoucherGenImpl implements GenerateVoucher {

  // The followers whose vouchers this thread's outermost afterGenerateVoucher has rebuilt, so that
  // a follower reached through two documents of one save is rebuilt once.
  private static final ThreadLocal<Set<String>> REBUILT = new ThreadLocal<>();

  /**
   * Delegates with the ordinary journal source "jl", so maint, accdfrefsource and the accDF temp
   * vouchers are the tables checked.
   */
  @Override
  public CheckMsg beforePostVoucher(final long beId, final SqlTable voucherList) {
    return this.beforePostVoucher(beId, voucherList, "jl");
  }

  /**
   * Groups the voucher rows by module into a module-to-ids map, then runs the per-module post
   * check for each module in HashMap order and stops at the first failing message. The per-module
   * check returns only null or a failure, so the result is null when the list is empty or every
   * module passes.
   */
  @Override
  public CheckMsg beforePostVoucher(final long beId, final SqlTable voucherList, final String jlDataSource) {
    CheckMsg msg = null;
    Map<String, List<Long>> voucherMap = new HashMap<>();
    for (int rec = 1; rec <= voucherList.size(); rec++) {
      String moduleName = voucherList.getValueStr(rec, "ce01Module");
      List<Long> recList = voucherMap.get(moduleName);
      if (recList == null) {
        recList = new ArrayList<>();
      }
      // A row whose module is the journal source itself is identified by its journal id; every
      // other row is identified by its source transaction id.
      long tranId = jlDataSource.equals(moduleName) ? voucherList.getLong(rec, "jlId") : voucherList.getLong(rec, "sTranId");
      // When the chosen id is zero and the source is jl or extjl, the sTranId of each temp voucher
      // whose sumJlId equals the row's jlId is added instead. For other sources such a row adds
      // nothing.
      if (tranId != 0) {
        recList.add(tranId);
      } else if (MacUtil.isIn(jlDataSource, new String[] {"jl", "extjl"})) {
        long jlId = voucherList.getLong(rec, "jlId");
        StringBuffer sb = new StringBuffer();
        sb.append("select distinct a.sTranId ");
        sb.append("from actempvoucher as a ");
        sb.append("where a.beId = " + beId + " ");
        sb.append("and a.sumJlId =" + jlId + " ;");
        SqlTable myMainData = CawDs.getSqlResult(sb.toString());
        if (myMainData != null && myMainData.size() > 0) {
          for (int index : myMainData) {
            recList.add(myMainData.getLong(index, "sTranId"));
          }
        }
      }
      // The list goes back into the map on every row because the first row of each module creates
      // a new list.
      voucherMap.put(moduleName, recList);
    }
    for (String moduleName : voucherMap.keySet()) {
      msg = this.beforePostVoucher(beId, moduleName, voucherMap, jlDataSource);
      if (msg != null && !msg.isPass()) {
        break;
      }
    }
    return msg;
  }

  /**
   * Delegates with the jl source.
   */
  @Deprecated
  public CheckMsg beforePostVoucher(final long beId, final String moduleName, final Map<String, List<Long>> voucherMap) {
    return this.beforePostVoucher(beId, moduleName, voucherMap, "jl");
  }

  /**
   * Runs two checks on one module's ids: a lock check on the module's main table, then, for jl or
   * extjl, a check that each source of these documents is already posted. Returns the first
   * failure or null. Example: posting follower 7 while its source document 3 still has an unposted
   * ('U') journal fails, unless 3 is listed under its own module in voucherMap and is therefore
   * posted in the same call.
   */
  public CheckMsg beforePostVoucher(final long beId, final String moduleName,
                                    final Map<String, List<Long>> voucherMap, final String jlDataSource) {
    CheckMsg msg = null;
    // tranIds becomes a comma list such as 5,9,12 for the SQL in clause.
    String tranIds = "";
    List<Long> tranList = voucherMap.get(moduleName);
    for (long tranId : tranList) {
      if (!StringLib.isEmpty(tranIds)) {
        tranIds += ",";
      }
      tranIds += tranId;
    }
    StringBuilder sb = new StringBuilder();
    sb.append(" select distinct c.code as tranCode, c.id as sTranId");
    sb.append(" from " + CawGlobal.getModule(moduleName).getMainTable() + " c ");
    sb.append(" where c.locked = 1 ");
    sb.append(" and c.id in ( " + tranIds + ")");
    // a document whose main table has no locked column (an asset, a sales invoice) is never locked
    DdTable mainTable = CawGlobal.getDDTable(CawGlobal.getModule(moduleName).getMainTable());
    // The lock query runs only when the data dictionary lists a locked column; otherwise lockTable
    // stays null and the lock check passes.
    SqlTable lockTable = mainTable != null && mainTable.getColumn() != null && mainTable.getColumn().containsKey("locked") ? CawDs.getResult(sb.toString()) : null;
    // Only the first locked document's code appears in the message, even when several documents
    // are locked.
    if (lockTable != null && lockTable.size() > 0) {
      msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
      String info = CawGlobal.getMess("ce01_ac.postingLocked");
      info = info.replace("%module%", CawGlobal.getMess(CawGlobal.getModule(moduleName).getMess()));
      info = info.replace("%tranCode%", lockTable.getValueStr(1, "tranCode"));
      msg.setInfo_desc(info);
      return msg;
    }
    // For journal sources other than jl and extjl the source check is skipped and null is
    // returned.
    if (MacUtil.isIn(jlDataSource, new String[] {"jl", "extjl"})) {
      String maintName = "maint";
      String accdfrefsourceName = "accdfrefsource";
      String accDFModule = "accDF";
      // extjl switches to the ext journal table, the ext link table and the accDFE temp vouchers;
      // jl uses maint, accdfrefsource and accDF.
      if (jlDataSource.equals("extjl")) {
        maintName = "extmaint";
        accdfrefsourceName = "extaccdfrefsource";
        accDFModule = "accDFE";
      }
      // Finds sources of these documents whose voucher is still unposted ('U'), either as a
      // non-batch journal (batchGen = 0) or as a temp voucher of the matching accDFModule. Because
      // of union all a source can be listed twice, which only repeats the same test.
      sb = new StringBuilder();
      sb.append(" select distinct r.tranId, r.sourceType as sTranType, r.sourceId as sTranId");
      sb.append("  from " + maintName + " a, " + accdfrefsourceName + " r");
      sb.append(" where a.postStatus= 'U'");
      sb.append(" and a.ce01Module = r.sourceType");
      sb.append(" and a.sTranId = r.sourceId");
      sb.append(" and r.tranType = '" + moduleName + "'");
      sb.append(" and r.tranId in (" + tranIds + ")");
      sb.append(" and a.batchGen = 0");
      sb.append(" union all ");
      sb.append(" select distinct r.tranId, r.sourceType as sTranType, r.sourceId as sTranId");
      sb.append("  from actempvoucher a, " + accdfrefsourceName + " r");
      sb.append(" where a.postStatus= 'U'");
      sb.append(" and a.ce01Module = r.sourceType");
      sb.append(" and a.sTranId = r.sourceId");
      sb.append(" and r.tranType = '" + moduleName + "'");
      sb.append(" and r.tranId in (" + tranIds + ")");
      sb.append(" and a.accDFModule = '" + accDFModule + "'");
      if (!StringLib.isEmpty(sb.toString())) {
        SqlTable chkTable = CawDs.getResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
          for (int rec = 1; rec <= chkTable.size(); rec++) {
            String sTranType = chkTable.getValueStr(rec, "sTranType");
            long sTranId = chkTable.getLong(rec, "sTranId");
            // A source that is itself being posted in this call does not block.
            if (voucherMap.containsKey(sTranType) && voucherMap.get(sTranType).contains(sTranId)) {
              continue;
            }
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
            String moduleMess = moduleName;
            Module module = CawGlobal.getModule(moduleName);
            if (module != null) {
              moduleMess = module.getMess();
            }
            long tranId = chkTable.getLong(rec, "tranId");
            // The message names the follower from this module, looked up by its tranId, and not
            // the unposted source.
            String tranCode = StLookupLib.getDto(moduleName, tranId).getCode();
            String info = CawGlobal.getMess("ce01_ac.postingPreFail");
            info = info.replace("%module%", CawGlobal.getMess(moduleMess));
            info = info.replace("%tranCode%", tranCode);
            msg.setInfo_desc(info);
            return msg;
          }
        }
      }
    }
    return msg;
  }

  /**
   * Delegates with the jl source.
   */
  @Override
  public CheckMsg beforeUnpostingVoucher(final long beId, final SqlTable voucherList) {
    return this.beforeUnpostingVoucher(beId, voucherList, "jl");
  }

  /**
   * Groups the rows in the same way as beforePostVoucher, then checks each module's followers
   * instead of its sources and stops at the first failure.
   */
  @Override
  public CheckMsg beforeUnpostingVoucher(final long beId, final SqlTable voucherList, final String jlDataSource) {
    CheckMsg msg = null;
    Map<String, List<Long>> voucherMap = new HashMap<>();
    for (int rec = 1; rec <= voucherList.size(); rec++) {
      String moduleName = voucherList.getValueStr(rec, "ce01Module");
      List<Long> recList = voucherMap.get(moduleName);
      if (recList == null) {
        recList = new ArrayList<>();
      }
      long tranId = jlDataSource.equals(moduleName) ? voucherList.getLong(rec, "jlId") : voucherList.getLong(rec, "sTranId");
      if (tranId != 0) {
        recList.add(tranId);
      } else if (MacUtil.isIn(jlDataSource, new String[] {"jl", "extjl"})) {
        long jlId = voucherList.getLong(rec, "jlId");
        StringBuffer sb = new StringBuffer();
        sb.append("select distinct a.sTranId ");
        sb.append("from actempvoucher as a ");
        sb.append("where a.beId = " + beId + " ");
        sb.append("and a.sumJlId =" + jlId + " ;");
        SqlTable myMainData = CawDs.getSqlResult(sb.toString());
        if (myMainData != null && myMainData.size() > 0) {
          for (int index : myMainData) {
            recList.add(myMainData.getLong(index, "sTranId"));
          }
        }
      }
      voucherMap.put(moduleName, recList);
    }
    for (String moduleName : voucherMap.keySet()) {
      msg = this.checkPreUnpostModule(beId, moduleName, voucherMap, jlDataSource);
      if (msg != null && !msg.isPass()) {
        break;
      }
    }
    return msg;
  }

  /**
   * Fails when a document of this module has a follower whose journal or temp voucher is already
   * posted ('P'), unless that follower is also in voucherMap and is therefore unposted in the same
   * call. For sources other than jl and extjl it returns null.
   */
  private CheckMsg checkPreUnpostModule(final long beId, final String moduleName,
                                        final Map<String, List<Long>> voucherMap, final String jlDataSource) {
    CheckMsg msg = null;
    String tranIds = "";
    // A module missing from the map leaves tranIds empty.
    if (voucherMap.containsKey(moduleName)) {
      List<Long> recList = voucherMap.get(moduleName);
      for (long tranId : recList) {
        if (!StringLib.isEmpty(tranIds)) {
          tranIds += ",";
        }
        tranIds += tranId;
      }
    }
    if (MacUtil.isIn(jlDataSource, new String[] {"jl", "extjl"})) {
      String maintName = "maint";
      String accdfrefsourceName = "accdfrefsource";
      String accDFModule = "accDF";
      if (jlDataSource.equals("extjl")) {
        maintName = "extmaint";
        accdfrefsourceName = "extaccdfrefsource";
        accDFModule = "accDFE";
      }
      StringBuilder sb = new StringBuilder();
      sb.append(" select distinct r.sourceId, r.tranType, r.tranId");
      sb.append("  from " + maintName + " a, " + accdfrefsourceName + " r");
      sb.append(" where a.postStatus= 'P'");
      sb.append(" and a.ce01Module = r.tranType");
      sb.append(" and a.sTranId = r.tranId");
      sb.append(" and r.sourceType = '" + moduleName + "'");
      sb.append(" and r.sourceId in (" + tranIds + ")");
      sb.append(" and a.batchGen = 0");
      sb.append(" union all ");
      sb.append(" select distinct r.sourceId, r.tranType, r.tranId");
      sb.append("  from actempvoucher a, " + accdfrefsourceName + " r");
      sb.append(" where a.postStatus= 'P'");
      sb.append(" and a.ce01Module = r.tranType");
      sb.append(" and a.sTranId = r.tranId");
      sb.append(" and r.sourceType = '" + moduleName + "'");
      sb.append(" and r.sourceId in (" + tranIds + ")");
      sb.append(" and a.accDFModule = '" + accDFModule + "'");
      if (!StringLib.isEmpty(sb.toString())) {
        SqlTable chkTable = CawDs.getResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
          for (int rec = 1; rec <= chkTable.size(); rec++) {
            String tranType = chkTable.getValueStr(rec, "tranType");
            long tranId = chkTable.getLong(rec, "tranId");
            // A follower that is unposted in the same call does not block.
            if (voucherMap.containsKey(tranType) && voucherMap.get(tranType).contains(tranId)) {
              continue;
            }
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
            String moduleMess = moduleName;
            Module module = CawGlobal.getModule(moduleName);
            if (module != null) {
              moduleMess = module.getMess();
            }
            long sourceId = chkTable.getLong(rec, "sourceId");
            // sourceId is this module's document, so the message names the source that cannot be
            // unposted.
            String tranCode = StLookupLib.getDto(moduleName, sourceId).getCode();
            String info = CawGlobal.getMess("ce01_ac.unpostingPreFail");
            info = info.replace("%module%", CawGlobal.getMess(moduleMess));
            info = info.replace("%tranCode%", tranCode);
            msg.setInfo_desc(info);
            return msg;
          }
        }
      }
    }
    return msg;
  }

  /**
   * Does nothing; only the overload that takes accDFModule delegates.
   */
  public void beforeBatchGenVoucher(final long beId, final SqlTable tranTable, final Map<String, Integer> tranTableIndex,
                                    final String moduleName, final String strIds) {
  }

  @Override
  public void beforeBatchGenVoucher(final long beId, final SqlTable tranTable, final Map<String, Integer> tranTableIndex,
                                    final String moduleName, final String strIds, final String accDFModule) {
    // Only an accDF run delegates to the interco helper; accDFS and every other kind do nothing.
    if (MacUtil.isIn(accDFModule, new String[] {"accDF"})) {
      JlIntercoGenImplUtil.beforeBatchGenVoucher(beId, tranTable, tranTableIndex, moduleName, strIds);
    }
  }

  /**
   * This overload and the three before-generation overloads that follow return null without
   * reading their arguments.
   */
  public String beforeGenerateVoucher(final long beId, final String moduleName, final SqlEntity entity, final boolean isStock) {
    return null;
  }

  @Override
  public String beforeGenerateVoucher(final long beId, final String moduleName, final SqlEntity entity, final String accDFModule) {
    return null;
  }

  public String beforeGenT(final long beId, final String moduleName, final SqlEntity entity, final boolean isStock) {
    return null;
  }

  @Override
  public String beforeGenT(final long beId, final String moduleName, final SqlEntity entity, final String accDFModule) {
    return null;
  }

  /**
   * Returns null; the overloads that take accDFModule do the work.
   */
  @Override
  public String afterGenerateVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock, Long voucherId, boolean genModel, boolean removeOld) {
    return null;
  }

  /**
   * Builds an UPDATE, without running it, that fills empty accDesc values on this transaction's
   * voucher account lines from chacc. Returns null for accDFS, for a module that CawGlobal does
   * not know, for a module with the skipVoucherUpdateAccDesc parameter, or when the document has
   * no account lines.
   */
  public String afterGenerateVoucher(long beId, String moduleName, SqlEntity entity, String accDFModule, Long voucherId, boolean genModel, boolean removeOld) {

    Module module = CawGlobal.getModule(moduleName);
    if (!MacUtil.isIn(accDFModule, new String[] {"accDFS", "accDFS"}) && module != null && !module.getParam().containsKey("skipVoucherUpdateAccDesc")) {
      // genModel and accDFModule choose which header and line tables VoucherLib names; without
      // genModel the header rows are also filtered by accDFModule.
      String mainName = VoucherLib.getMainTableName(genModel, accDFModule);
      String accName = VoucherLib.getAccTable(genModel, accDFModule);
      String ids = "";
      String sql = "select t.id from "
          + accName + " t," + mainName + " m where t.hId = m.id and m.ce01Module = '" + moduleName + "' " +
          "and m.sTranId = " + entity.getMainData().getLong(1, "id");
      if (!genModel) {
        sql += " and m. accDFModule = '" + accDFModule + "'";
      }
      SqlTable chkTable = CawDs.getResult(sql);
      if (chkTable != null && chkTable.size() > 0) {
        for (int rec : chkTable) {
          long id = chkTable.getLong(rec, "id");
          if (!StringLib.isEmpty(ids)) {
            ids += ",";
          }
          ids += id;
        }
      }
      // With no matching lines there is nothing to update, so no statement is returned.
      if (StringLib.isEmpty(ids)) {
        return null;
      }
      // When chacc.desc uses i18n, the description is read from the i18nField JSON under the key
      // desc_ followed by the cached language code; otherwise the plain desc column is used.
      boolean useI18n = MessLib.isUseI18n("chacc", "desc");
      StringBuilder sb = new StringBuilder();
      sb.append(" update " + accName + " a, chacc c");
      if (useI18n) {
        sb.append(" set a.accDesc = json_unquote(json_extract(c.i18nField,'$.\"desc_" + MacUtil.getCacheLang() + "\"'))");
      } else {
        sb.append(" set a.accDesc = c.`desc`");
      }
      sb.append(" where a.accId = c.id");
      sb.append(" and a.id in (" + ids + ")");
      // Only empty descriptions are filled, so text already on a line is kept.
      sb.append(" and a.accDesc = ''");
      // With useI18n, lines are touched only when chacc holds a description for the cached
      // language in i18nField.
      if (useI18n) {
        sb.append(" and json_unquote(json_extract(c.i18nField,'$.\"desc_" + MacUtil.getCacheLang() + "\"')) is not null;");
      } else {
        sb.append(";");
      }
      return sb.toString();
    }
    return null;
  }

  /**
   * Gives each batch row that follows another batch row a level in a new llcOrder column, then
   * passes the table to MacSqlTableLib.changeOrder on that column. Example: for batch documents A,
   * B and C with links A to B and B to C, B gets 1, C gets 2 and A gets no level. When the query
   * finds no link, no column is added; when links exist but none joins two batch rows, the column
   * is added but stays unset and no reordering runs.
   */
  @Override
  public void reOrderBatchList(final long beId, final SqlTable batchTable) {
    // keyMap maps a key of the form module^v^tranId to the batch row numbers that carry it, so
    // duplicate rows of one document share a key.
    Map<String, List<Integer>> keyMap = new HashMap<>();
    StringBuilder sb = new StringBuilder();
    sb.append(" select sourceType, sourceId, tranType, tranId");
    sb.append(" from accdfrefsource");
    // The row-value IN list holds every batch document, for example (('arTran',5),('recReg',9)),
    // so the query returns the links in which a batch document is the follower.
    sb.append(" where (tranType, tranId) in (");
    for (int rec : batchTable) {
      String moduleName = batchTable.getValueStr(rec, "module");
      long tranId = batchTable.getLong(rec, "tranId");
      String key = moduleName + "^v^" + tranId;
      List<Integer> recList = ListLib.newList();
      if (keyMap.containsKey(key)) {
        recList = keyMap.get(key);
      }
      recList.add(rec);
      keyMap.put(key, recList);
      // The comma is written before every row except the first, which relies on row numbers
      // starting at 1.
      if (rec > 1) {
        sb.append(",");
      }
      sb.append("('" + moduleName + "'," + tranId + ")");
    }
    sb.append(")");
    SqlTable chkTable = CawDs.getResult(sb.toString());
    if (chkTable != null && chkTable.size() > 0) {
      batchTable.addField(new SqlTableField("llcOrder", Integer.class));
      // sourceMap maps each follower key to the keys of its sources, keeping only sources that are
      // themselves in the batch.
      Map<String, List<String>> sourceMap = new HashMap<>();
      for (int rec : chkTable) {
        String sourceType = chkTable.getValueStr(rec, "sourceType");
        long sourceId = chkTable.getLong(rec, "sourceId");
        String sourceKey = sourceType + "^v^" + sourceId;
        if (!keyMap.containsKey(sourceKey)) {
          continue;
        }
        String tranType = chkTable.getValueStr(rec, "tranType");
        long tranId = chkTable.getLong(rec, "tranId");
        String tranKey = tranType + "^v^" + tranId;
        List<String> sourceList = ListLib.newList();
        if (sourceMap.containsKey(tranKey)) {
          sourceList = sourceMap.get(tranKey);
        }
        sourceList.add(sourceKey);
        sourceMap.put(tranKey, sourceList);
      }
      if (sourceMap.size() > 0) {
        Map<String, Integer> llcMap = new HashMap<>();
        // Each pass levels every follower whose remaining sources are all levelled or plain
        // sources, at one more than its highest levelled source; a follower of only plain sources
        // gets 1. Levelled keys leave sourceMap only after the pass, so a key levelled during a
        // pass cannot raise another key in that same pass.
        while (sourceMap.size() > 0) {
          List<String> removedList = ListLib.newList();
          boolean removed = false;
          for (String key : sourceMap.keySet()) {
            List<String> sourceList = sourceMap.get(key);
            List<String> curRemovedList = ListLib.newList();
            int maxLLC = 1;
            for (String sourceKey : sourceList) {
              // A source still waiting in sourceMap holds this follower back. If that source also
              // waits on this follower, the two form a cycle, and removing this follower from the
              // source's list breaks it. Example: X and Y are each other's source; when X is
              // visited first, Y's list is cleared, Y gets level 1, and X gets 2 on the next pass.
              if (sourceMap.containsKey(sourceKey)) {
                List<String> curList = sourceMap.get(sourceKey);
                if (curList.contains(key)) {
                  curList.remove(key);
                  removed = true;
                }
              } else {
                if (llcMap.containsKey(sourceKey)) {
                  int curLLC = llcMap.get(sourceKey);
                  // This raises maxLLC to one above the highest source level. A source at level
                  // 1 therefore gives its follower 2, and a source at level 2 gives 3.
                  if (maxLLC <= curLLC) {
                    maxLLC = curLLC + 1;
                  }
                }
                // Levelled and plain sources are removed from the list, so the list shrinks to the
                // sources still pending.
                curRemovedList.add(sourceKey);
              }
            }
            sourceList.removeAll(curRemovedList);
            if (sourceList.size() == 0) {
              removedList.add(key);
              llcMap.put(key, maxLLC);
            }
          }
          for (String key : removedList) {
            sourceMap.remove(key);
          }
          // When no cycle was broken and nothing was levelled, the loop stops; documents in a
          // longer cycle stay unlevelled.
          if (!removed && removedList.size() == 0) {
            break;
          }
        }
        // Rows of plain sources, and rows caught in an unbroken cycle, never get an llcOrder
        // value.
        for (String key : llcMap.keySet()) {
          int llc = llcMap.get(key);
          if (keyMap.containsKey(key)) {
            List<Integer> recList = keyMap.get(key);
            for (int rec : recList) {
              batchTable.setValue(rec, "llcOrder", llc);
            }
          }
        }
        MacSqlTableLib.changeOrder(batchTable, "llcOrder");
      }
    }
  }

  /**
   * Returns null; the overload that takes autoGenSource and accDFModule does the work.
   */
  public Object checkBatchVoucher(final long beId, final String moduleName, final long tranId, final boolean isStock,
                                  final Map<String, List<Long>> chkCycleMap) {
    return null;
  }

  /**
   * Checks a document before its voucher is rebuilt in a batch, for accDF and accDFS only; other
   * kinds get null. Returns null when the document was already visited, Boolean true or a failure
   * when an unsummarised source is outside the batch, and a failure when a follower is posted or
   * summarised. Otherwise it returns the follower table from chkRefVoucher, which may be null.
   */
  @Override
  public Object checkBatchVoucher(final int autoGenSource, final long beId, final String moduleName, final long tranId, final String accDFModule,
                                  final Map<String, List<Long>> chkCycleMap, final SqlTable batchTable) {
    if (MacUtil.isIn(accDFModule, new String[] {"accDF", "accDFS"})) {
      // chkCycleMap records visited ids by module; a document that is already listed returns null
      // at once, which stops repeated or cyclic visits.
      List<Long> chkList = chkCycleMap.get(moduleName);
      if (chkList != null && chkList.contains(tranId)) {
        return null;
      }
      if (chkList == null) {
        chkList = new ArrayList<>();
      }
      chkList.add(tranId);
      chkCycleMap.put(moduleName, chkList);
      // autoGenSource 1 skips the source check. Otherwise each unsummarised, unreversed source
      // temp voucher of this document must itself be in batchTable: when one is missing,
      // autoGenSource 2 returns true and any other value returns batchGenVoucherError3 naming that
      // source.
      if (autoGenSource != 1 && batchTable != null && batchTable.size() > 0) {
        List<String> keyList = ListLib.newList();
        for (int rec : batchTable) {
          String batchModuleName = batchTable.getValueStr(rec, "module");
          long batchTranId = batchTable.getLong(rec, "tranId");
          String batchKey = batchModuleName + "^v^" + batchTranId;
          keyList.add(batchKey);
        }
        String sourceSql = this.chkSourceVoucher(beId, moduleName, tranId, accDFModule);
        if (!StringLib.isEmpty(sourceSql)) {
          SqlTable chkTable = CawDs.getResult(sourceSql);
          if (chkTable != null && chkTable.size() > 0) {
            for (int rec : chkTable) {
              String refModule = chkTable.getValueStr(rec, "tranType");
              long refId = chkTable.getLong(rec, "tranId");
              String refKey = refModule + "^v^" + refId;
              if (keyList.contains(refKey)) {
                continue;
              }
              if (autoGenSource == 2) {
                return true;
              } else {
                String refCode = StLookupLib.getDto(refModule, refId).getCode();
                CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                msg.setInfo_desc(CawGlobal.getMess(CawGlobal.getModule(refModule).getMess()) + "(" + refCode + "):" +
                    CawGlobal.getMess("ce01_ac.batchGenVoucherError3"));
                return msg;
              }
            }
          }
        }
      }
      String sb = this.chkRefVoucher(beId, moduleName, tranId, accDFModule);
      if (!StringLib.isEmpty(sb.toString())) {
        SqlTable chkTable = CawDs.getResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
          for (int rec = 1; rec <= chkTable.size(); rec++) {
            String postStatus = chkTable.getValueStr(rec, "postStatus");
            long sumJLId = chkTable.getLong(rec, "sumJLId");
            boolean batchGen = ConvertLib.toBoolean(chkTable.getValue(rec, "batchGen"));
            boolean genFlag = ConvertLib.toBoolean(chkTable.getValue(rec, "genFlag"));
            String refModule = chkTable.getValueStr(rec, "tranType");
            long refId = chkTable.getLong(rec, "tranId");
            // A posted follower blocks the rebuild with postedRecNotDelMod; a follower summarised
            // into a journal (sumJLId nonzero) blocks it with batchGenVoucherError.
            if (postStatus.equals("P")) {
              String refCode = StLookupLib.getDto(refModule, refId).getCode();
              CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
              msg.setInfo_desc(CawGlobal.getMess(CawGlobal.getModule(refModule).getMess()) + "(" + refCode + "):" +
                  CawGlobal.getMess("ce01_ac.postedRecNotDelMod"));
              return msg;
            } else if (sumJLId != 0 || (batchGen && genFlag)) {
              String refCode = StLookupLib.getDto(refModule, refId).getCode();
              CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
              msg.setInfo_desc(CawGlobal.getMess(CawGlobal.getModule(refModule).getMess()) + "(" + refCode + "):" +
                  CawGlobal.getMess("ce01_ac.batchGenVoucherError"));
              return msg;
            }
          }
        }
        // The follower rows are returned in the column layout that regenerateFollowers reads.
        return chkTable;
      }
    }
    return null;
  }

  /**
   * Returns SQL text; the caller runs it.
   */
  private String chkSourceVoucher(final long beId, final String moduleName, final long tranId, final String accDFModule) {
    //Note: get the source temp vouchers of this transaction that are not yet summarised into a journal
    StringBuilder sb = new StringBuilder();
    sb.append(" select a.ce01Module as tranType, a.sTranId as tranId, a.sumJLId");
    sb.append("  from actempvoucher a, accdfrefsource r");
    sb.append(" where a.ce01Module = r.sourceType");
    sb.append(" and a.sTranId = r.sourceId");
    sb.append(" and r.tranType = '" + moduleName + "'");
    sb.append(" and r.tranId = " + tranId);
    sb.append(" and a.sumJLId = 0");
    sb.append(" and a.reverse = 0");
    sb.append(" and a.accDFModule = '" + accDFModule + "'");
    return sb.toString();
  }

  private String chkRefVoucher(final long beId, final String moduleName, final long tranId, final String accDFModule) {
    //Note: get the following voucher tran type and tran id from journals and temp vouchers
    StringBuilder sb = new StringBuilder();
    sb.append(" select a.ce01Module as tranType, a.sTranId as tranId, a.postStatus, a.sumJLId");
    // The constant genFlag tells the two halves apart: 1 for maint journal rows and 0 for temp
    // voucher rows, so batchGen counts only on journal rows.
    sb.append(" , a.batchGen, 1 genFlag");
    sb.append("  from maint a, accdfrefsource r");
    sb.append(" where a.ce01Module = r.tranType");
    sb.append(" and a.sTranId = r.tranId");
    sb.append(" and r.sourceType = '" + moduleName + "'");
    sb.append(" and r.sourceId = " + tranId);
    sb.append(" and a.batchGen = 0");
    // A voided follower (its vouchers reversed) is neither checked nor rebuilt: its voucher and its
    // reversal stay as they are.
    sb.append(" and not exists (select 1 from maint v where v.ce01Module = a.ce01Module and v.sTranId = a.sTranId and v.reverse = 1)");
    // Journals are matched to the voucher kind through isStock: stock journals for accDFS,
    // non-stock journals for every other kind. Temp vouchers are matched through accDFModule
    // instead.
    if ("accDFS".equals(accDFModule)) {
      sb.append(" and a.isStock = 1");
    } else {
      sb.append(" and a.isStock = 0");
    }
    sb.append(" union all ");
    sb.append(" select a.ce01Module as tranType, a.sTranId as tranId, a.postStatus, a.sumJLId");
    sb.append(" , a.batchGen, 0 genFlag");
    sb.append("  from actempvoucher a, accdfrefsource r");
    sb.append(" where a.ce01Module = r.tranType");
    sb.append(" and a.sTranId = r.tranId");
    sb.append(" and r.sourceType = '" + moduleName + "'");
    sb.append(" and r.sourceId = " + tranId);
    sb.append(" and a.accDFModule = '" + accDFModule + "'");
    sb.append(" and not exists (select 1 from maint v where v.ce01Module = a.ce01Module and v.sTranId = a.sTranId and v.reverse = 1)");
    return sb.toString();
  }

  /**
   * Returns null; the overload that takes accDFModule runs the rebuild.
   */
  public CheckMsg afterGenerateVoucher(final long beId, final String moduleName, final SqlEntity entity, final SqlTable chkTable,
                                       final Connection conn) {
    return null;
  }

  /**
   * Entry point of the after-generation rebuild. The first call on a thread creates REBUILT, and
   * nested calls on the same thread reuse it, so a follower reached twice is rebuilt once. Only
   * the outermost call clears the set in the finally block, so the next use of the thread starts
   * without a set, even after an exception.
   */
  public CheckMsg afterGenerateVoucher(final long beId, final String moduleName, final SqlEntity entity, final SqlTable chkTable,
                                       final Connection conn, final String accDFModule) {
    boolean outermost = REBUILT.get() == null;
    if (outermost) {
      REBUILT.set(new HashSet<>());
    }
    try {
      return this.regenerateFollowers(beId, moduleName, entity, chkTable, conn, accDFModule);
    } finally {
      if (outermost) {
        REBUILT.remove();
      }
    }
  }

  /**
   * For each follower returned by checkBatchVoucher, the check is repeated, the AI fields are
   * copied, and the voucher is regenerated once in the save. Interco vouchers are generated last.
   */
  private CheckMsg regenerateFollowers(final long beId, final String moduleName, final SqlEntity entity, final SqlTable chkTable,
                                       final Connection conn, final String accDFModule) {
    // Other voucher kinds skip both the follower rebuild and interco generation and return null.
    if (MacUtil.isIn(accDFModule, new String[] {"accDF", "accDFS"})) {
      CheckMsg msg = null;
      if (chkTable != null && chkTable.size() > 0) {
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        // Without the entity access bean nothing is rebuilt and null is returned, which reports no
        // failure.
        if (curdEao == null) {
          CawLog.error("VoucherGenImpl(afterGenerateVoucher): SqlEntityEAOLocal is null");
          return msg;
        }
        // tranId and mainTableName describe this document, which is the source whose AI fields are
        // copied.
        long tranId = entity.getMainData().getLong(1, "id");
        String mainTableName = entity.getMainTableName();
        for (int rec = 1; rec <= chkTable.size(); rec++) {
          String postStatus = chkTable.getValueStr(rec, "postStatus");
          long sumJLId = chkTable.getLong(rec, "sumJLId");
          boolean batchGen = ConvertLib.toBoolean(chkTable.getValue(rec, "batchGen"));
          boolean genFlag = ConvertLib.toBoolean(chkTable.getValue(rec, "genFlag"));
          String refModule = chkTable.getValueStr(rec, "tranType");
          long refId = chkTable.getLong(rec, "tranId");
          // The same two blocks as in checkBatchVoucher are applied again to each row before
          // anything is written.
          if (postStatus.equals("P")) {
            String refCode = StLookupLib.getDto(refModule, refId).getCode();
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
            msg.setInfo_desc(CawGlobal.getMess(CawGlobal.getModule(refModule).getMess()) + "(" + refCode + "):" +
                CawGlobal.getMess("ce01_ac.postedRecNotDelMod"));
            return msg;
          } else if (sumJLId != 0 || (batchGen && genFlag)) {
            String refCode = StLookupLib.getDto(refModule, refId).getCode();
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
            msg.setInfo_desc(CawGlobal.getMess(CawGlobal.getModule(refModule).getMess()) + "(" + refCode + "):" +
                CawGlobal.getMess("ce01_ac.batchGenVoucherError"));
            return msg;
          }
          // The AI fields must be copied before the follower is reloaded on the same connection, so
          // that the regenerated voucher reads the updated values.
          this.updateAIField(mainTableName, moduleName, tranId, refModule, refId, conn);
          // REBUILT.get() must be non-null here, and afterGenerateVoucher ensures it. The AI copy
          // above runs for every row, but the rebuild is skipped once a key such as arTran^v^42
          // has already been added in this outermost call.
          if (!REBUILT.get().add(refModule + "^v^" + refId)) {
            continue;
          }
          SeReadParam readParam = new SeReadParam(refModule);
          readParam.setEntityId(refId);
          SqlEntity refEntity = curdEao.loadEntity(readParam, conn);
          if (refEntity != null) {
            // The rebuild runs on the same connection. A failing message stops the loop and is
            // returned, and the later followers are left unbuilt.
            CheckMsg refMsg = VoucherLib.generateVoucher(beId, refModule, refEntity, conn, false);
            if (refMsg != null && !refMsg.isPass()) {
              return refMsg;
            }
          }
        }
      }
      // This line is also reached when chkTable is empty, so interco generation runs for every
      // accDF or accDFS document.
      return JlIntercoGenImplUtil.genIntercoVoucher(beId, moduleName, entity.getMainData().getLong(1, "id"), conn);
    }
    return null;
  }

  /**
   * Copies AI1..AI30 from this transaction onto the settlement or deposit lines of the referencing
   * document, and bumps that document's iRev. An invoice's come from the source of its voucher lines
   * (accdfsource), which the settling line's voucher takes its account from.
   */
  private void updateAIField(final String mainTableName, final String tranType, final long tranId, final String refModule,
                             final long refId, final Connection conn) {
    boolean isInvoice = isInvoice(tranType);
    StringBuilder sb = new StringBuilder();
    // For an invoice source, the follower's settlement lines with settleType invoice take AI
    // values from the invoice's accdfsource row that matches type, id and lot, where a null lot
    // matches ''. Follower modules not listed below build no statement.
    if (isInvoice) {
      if ("recReg".equals(refModule)) {
        sb.append(" update mainrecreg m, recregt a, accdfsource b ");
        sb.append(" set " + this.getUpdatedAISql());
        sb.append(" , m.iRev = m.iRev + 1");
        sb.append(" where a.hId = " + refId);
        sb.append(" and a.settleType = 'invoice'");
        sb.append(" and a.sTranType = '" + tranType + "'");
        sb.append(" and a.sTranId = " + tranId);
        sb.append(" and b.tranType = a.sTranType and b.tranId = a.sTranId and b.lot = ifnull(a.lot, '')");
        sb.append(" and m.id = a.hId");
      } else if ("payReg".equals(refModule)) {
        sb.append(" update mainpayreg m, payregt a, accdfsource b ");
        sb.append(" set " + this.getUpdatedAISql());
        sb.append(" , m.iRev = m.iRev + 1");
        sb.append(" where a.hId = " + refId);
        sb.append(" and a.settleType = 'invoice'");
        sb.append(" and a.sTranType = '" + tranType + "'");
        sb.append(" and a.sTranId = " + tranId);
        sb.append(" and b.tranType = a.sTranType and b.tranId = a.sTranId and b.lot = ifnull(a.lot, '')");
        sb.append(" and m.id = a.hId");
      } else if ("arapAllo".equals(refModule)) {
        sb.append(" update mainarapallo m, arapallot a," + mainTableName + " b ");
        sb.append(" set " + this.getUpdatedAISql());
        sb.append(" , m.iRev = m.iRev + 1");
        sb.append(" where a.hId = " + refId);
        sb.append(" and a.sTranType = '" + tranType + "'");
        sb.append(" and a.sTranId = " + tranId);
        sb.append(" and b.id = " + tranId);
        sb.append(" and m.id = a.hId");
      }
    } else if (MacUtil.isIn(tranType, new String[] {"drIni", "dpIni", "recReg", "payReg"})) {
      String refMainName = "";
      String depoTableName = "";
      String sourceTableName = mainTableName;
      Module module = CawGlobal.getModule(refModule);
      if (module != null && module.getParam().containsKey("depoAppFooter")) {
        depoTableName = ConvertLib.toString(module.getParam().get("depoAppFooter"));
        refMainName = module.getMainTable();
      }
      // Initial-balance sources are read from their main table row, and receipt and payment
      // sources from their line table.
      if ("recReg".equals(tranType)) {
        sourceTableName = "recregt";
      } else if ("payReg".equals(tranType)) {
        sourceTableName = "payregt";
      }
      if (!StringLib.isEmpty(depoTableName)) {
        sb.append(" update " + refMainName + " m," + depoTableName + " a," + sourceTableName + " b ");
        sb.append(" set " + this.getUpdatedAISql());
        sb.append(" , m.iRev = m.iRev + 1");
        sb.append(" where a.hId = " + refId);
        sb.append(" and a.sTranType = '" + tranType + "'");
        sb.append(" and a.sTranId = " + tranId);
        sb.append(" and m.id = a.hId");
        // An initial balance is a single row, matched by its id.
        if (MacUtil.isIn(tranType, new String[] {"drIni", "dpIni"})) {
          sb.append(" and b.id = " + tranId);
        } else {
          // a user's deposit row holds the receipt line's order key (refType, sorId) and lot, as the deposit lookup lists them
          sb.append(" and a.refType = ifnull(b.refType, '')");
          sb.append(" and a.sorId = b.sorId");
          sb.append(" and a.lot = ifnull(b.lot, '')");
          sb.append(" and b.hId = " + tranId);
          sb.append(" and b.settleType = 'deposit'");
        }
      }
    }
    // An empty statement means no rule matched this source and follower pair. A failing update is
    // logged and swallowed, so the follower is still rebuilt with its current AI values.
    if (!StringLib.isEmpty(sb.toString())) {
      try {
        List<String> sqlList = ListLib.newList();
        sqlList.add(sb.toString());
        MacCheckerUtil.runSqlList(conn, sqlList);
      } catch (Exception e) {
        CawLog.logException(e);
      }
    }
  }

  /**
   * Returns true only for the eight module names listed; these take the invoice branch of
   * updateAIField.
   */
  private boolean isInvoice(final String moduleName) {
    return MacUtil.isIn(moduleName, new String[] {"arIni", "arTran", "apTran", "apIni", "siso", "pi", "pdcoreSpi", "prodSi"});
  }

  /**
   * Builds the SET list a.AI1 = b.AI1 through a.AI30 = b.AI30, so the enclosing update must alias
   * the target as a and the donor as b.
   */
  private String getUpdatedAISql() {
    StringBuilder sb = new StringBuilder();
    sb.append("  a.AI1 = b.AI1");
    sb.append(", a.AI2 = b.AI2");
    sb.append(", a.AI3 = b.AI3");
    sb.append(", a.AI4 = b.AI4");
    sb.append(", a.AI5 = b.AI5");
    sb.append(", a.AI6 = b.AI6");
    sb.append(", a.AI7 = b.AI7");
    sb.append(", a.AI8 = b.AI8");
    sb.append(", a.AI9 = b.AI9");
    sb.append(", a.AI10 = b.AI10");
    sb.append(", a.AI11 = b.AI11");
    sb.append(", a.AI12 = b.AI12");
    sb.append(", a.AI13 = b.AI13");
    sb.append(", a.AI14 = b.AI14");
    sb.append(", a.AI15 = b.AI15");
    sb.append(", a.AI16 = b.AI16");
    sb.append(", a.AI17 = b.AI17");
    sb.append(", a.AI18 = b.AI18");
    sb.append(", a.AI19 = b.AI19");
    sb.append(", a.AI20 = b.AI20");
    sb.append(", a.AI21 = b.AI21");
    sb.append(", a.AI22 = b.AI22");
    sb.append(", a.AI23 = b.AI23");
    sb.append(", a.AI24 = b.AI24");
    sb.append(", a.AI25 = b.AI25");
    sb.append(", a.AI26 = b.AI26");
    sb.append(", a.AI27 = b.AI27");
    sb.append(", a.AI28 = b.AI28");
    sb.append(", a.AI29 = b.AI29");
    sb.append(", a.AI30 = b.AI30");
    return sb.toString();
  }

  /**
   * After a module-wide generation for accDF or accDFS, writes the journal and voucher ids back to
   * the main table for the given ids, then builds interco vouchers one id at a time. The first
   * non-null message, whether from the write-back or from an interco call, is returned; other
   * voucher kinds return null.
   */
  @Override
  public CheckMsg afterGenerateModuleVoucher(final long beId, final String moduleName, final List<Long> ids, final List<Long> tempJLIds,
                                             final String accDFModule, final Connection conn) {

    if (MacUtil.isIn(accDFModule, new String[] {"accDF", "accDFS"})) {
      String tranIds = "";
      String tempIds = "";
      for (long id : ids) {
        if (!StringLib.isEmpty(tranIds)) {
          tranIds += ",";
        }
        tranIds += id;
      }
      if (tempJLIds != null && tempJLIds.size() > 0) {
        for (long jlId : tempJLIds) {
          // Zero temp voucher ids are dropped. If every id is zero, tempIds stays empty and
          // updateMainField applies no temp voucher id filter.
          if (jlId == 0) {
            continue;
          }
          if (!StringLib.isEmpty(tempIds)) {
            tempIds += ",";
          }
          tempIds += jlId;
        }
      }
      CheckMsg updateMsg = this.updateMainField(moduleName, accDFModule, tranIds, tempIds, conn);
      if (updateMsg != null) {
        return updateMsg;
      }
      // Interco generation stops at the first id whose call returns any message.
      for (int i = 0; i < ids.size(); i++) {
        CheckMsg msg1 = JlIntercoGenImplUtil.genIntercoVoucher(beId, moduleName, ids.get(i), conn);
        if (msg1 != null) {
          return msg1;
        }
      }
    }
    return null;
  }

  /**
   * Single-document form of afterGenerateModuleVoucher: a temp voucher id of zero or less is left
   * out of the filter.
   */
  @Override
  public CheckMsg afterGenerateTranVoucher(final long beId, final String moduleName, final long tranId, final long tempJlId,
                                           final String accDFModule, final Connection conn) {
    if (MacUtil.isIn(accDFModule, new String[] {"accDF", "accDFS"})) {
      String tranIds = tranId + "";
      String tempJlIds = "";
      if (tempJlId > 0) {
        tempJlIds = tempJlId + "";
      }
      CheckMsg updateMsg = this.updateMainField(moduleName, accDFModule, tranIds, tempJlIds, conn);
      if (updateMsg != null) {
        return updateMsg;
      }
      return JlIntercoGenImplUtil.genIntercoVoucher(beId, moduleName, tranId, conn);
    } else {
      return null;
    }
  }

  /**
   * Returns null; the overload that takes accDFModule delegates.
   */
  public CheckMsg afterBatchRevertVoucher(final long beId, final long jlId, final Connection conn) {
    return null;
  }

  /**
   * Only an accDF or accDFS revert delegates to the interco helper.
   */
  @Override
  public CheckMsg afterBatchRevertVoucher(final long beId, final long jlId, final Connection conn, final String accDFModule) {
    if (MacUtil.isIn(accDFModule, new String[] {"accDF", "accDFS"})) {
      return JlIntercoGenImplUtil.afterBatchRevertVoucher(beId, jlId, conn);
    } else {
      return null;
    }
  }

  @Override
  public String afterGenerateVoucher(final long beId, final String moduleName, final SqlEntity entity, final String accDFModule,
                                     final Long voucherId, final boolean genModel, final boolean removeOld,
                                     final Map<String, Object> otherParam) {
    String mainTableName = CawGlobal.getModule(moduleName).getMainTable();
    DdTable ddTable = CawGlobal.getDDTable(mainTableName);
    // Each clause applies only to its own kind: accDF needs accdfId on the main table, accDFS
    // needs accdfsId, and any other kind passes.
    if (ddTable != null && (!accDFModule.equals("accDF") || ddTable.getColumn().containsKey("accdfId")) &&
        (!accDFModule.equals("accDFS") || ddTable.getColumn().containsKey("accdfsId"))) {
      StringBuilder sb = new StringBuilder();
      if (MacUtil.isIn(accDFModule, new String[] {"accDF"})) {
        long tranId = entity.getMainData().getLong(1, "id");
        if (genModel) {
          sb.append(" update maint a, " + mainTableName + " b ");
          sb.append(" set b.accdfId = a.accdfId");
          sb.append(" , b.accjlId = a.id");
          // @ID is a SQL variable that this method leaves in the text and does not set.
          sb.append(" where a.id = @ID");
          sb.append(" and b.id = " + tranId);
        } else {
          sb.append(" update " + entity.getMainTableName() + " b ");
          sb.append(" set b.accdfId = " + voucherId);
          sb.append(" where b.id = " + tranId);
        }
      }
      return sb.toString();
    }
    return null;
  }

  public String afterGenerateInstanceVoucher(final long beId, final String moduleName, final SqlEntity entity, final boolean isStock) {
    return null;
  }

  @Override
  public String afterGenerateInstanceVoucher(final long beId, final String moduleName, final SqlEntity entity, final String accDFModule) {
    return null;
  }

  public String afterGenerateModuleVoucher(final long beId, final String moduleName, final List<Long> ids, final boolean isStock) {
    return null;
  }

  public String afterGenerateModuleVoucher(final long beId, final String moduleName, final List<Long> ids, final String accDFModule) {
    return null;
  }

  public String afterGenerateTranVoucher(final long beId, final String moduleName, final long ids, final boolean isStock) {
    return null;
  }

  public String afterGenerateTranVoucher(final long beId, final String moduleName, final long ids, final String accDFModule) {
    return null;
  }

  public String afterBatchRevertVoucher(final long beId, final long jlId) {
    return null;
  }

  /**
   * Returns SQL, without running it, that unlinks each document whose temp vouchers were
   * summarised into journal jlId. For accDFS it clears accdfsId and stkjlId and copies the cleared
   * stkjlId onto the document's stockmovement rows; for every other kind it clears accjlId.
   * Statements are joined with ';', and an empty string means there is nothing to unlink.
   */
  @Override
  public String afterBatchRevertVoucher(final long beId, final long jlId, final String accDFModule) {
    StringBuilder sql = new StringBuilder();
    StringBuilder sb = new StringBuilder();
    sb.append(" select id, ce01Module as tranType, sTranId as tranId, reverse");
    // Only temp vouchers with an empty sourceMappingKey are unlinked.
    sb.append(" from actempvoucher where sourceMappingKey = '' and beId =" + beId + " and sumJLId =" + jlId);
    SqlTable tempTable = CawDs.getResult(sb.toString());
    if (tempTable != null && tempTable.size() > 0) {
      String chkField = "accjlId";
      if (accDFModule.equals("accDFS")) {
        chkField = "stkjlId";
      }
      for (int rec : tempTable) {
        long tranId = tempTable.getLong(rec, "tranId");
        String tranType = tempTable.getValueStr(rec, "tranType");
        boolean reverse = tempTable.getBoolean(rec, "reverse");
        //reversed entries are skipped, except pos which is matched by offSetTranId
        if (reverse && !"pos".equals(tranType)) {
          continue;
        }
        Module module = CawGlobal.getModule(tranType);
        if (module != null) {
          DdTable ddTable = CawGlobal.getDDTable(module.getMainTable());
          // A module whose main table lacks the link column is skipped.
          if (ddTable != null && ddTable.getColumn().containsKey(chkField)) {
            sql.append(" update " + module.getMainTable() + " a");
            if (accDFModule.equals("accDFS")) {
              sql.append(" set a.accdfsId = 0");
              sql.append(" , a.stkjlId = 0");
            } else {
              sql.append(" set a.accjlId = 0");
            }
            sql.append(" where a.ce01Module = '" + tranType + "'");
            if (reverse && "pos".equals(tranType)) {
              sql.append(" and a.offSetTranId = " + tranId);
            } else {
              sql.append(" and a.id = " + tranId);
            }
            sql.append(";");
            // The stockmovement update comes after the clear, so it copies the new stkjlId of 0
            // from the main table.
            if (accDFModule.equals("accDFS")) {
              sql.append(" update stockmovement a, " + module.getMainTable() + " m");
              sql.append(" set a.stkjlId = m.stkjlId");
              sql.append(" where a.tranType = '" + tranType + "'");
              sql.append(" and a.tranId = m.id");
              if (reverse && "pos".equals(tranType)) {
                sql.append(" and m.offSetTranId = " + tranId);
              } else {
                sql.append(" and m.id = " + tranId);
              }
              sql.append(";");
            }
          }
        }
      }
    }
    return sql.toString();
  }

  /**
   * Fails when a following voucher of the journal is summarised into a journal not contained in tranTable.
   *
   * @param tranTable rows carrying the jlId column
   */
  @Override
  public CheckMsg beforeRevertVoucherId(long beId, String tranType, long tranId, long jlId, SqlTable tranTable) {
    // Follower temp vouchers (a) are joined through accdfrefsource to this journal's source temp
    // vouchers (v) of tranType with the same accDFModule; only summarised, unreversed followers
    // count. Example: if the followers are in journals 15 and 16 and tranTable holds jlId 15 and
    // 16, the revert passes; if tranTable holds only 15, it fails with revertError.
    CheckMsg msg = null;
    StringBuilder sb = new StringBuilder();
    sb.append(" select a.ce01Module as tranType, a.sTranId as tranId, a.sumJLId");
    sb.append("  from actempvoucher a, accdfrefsource r, actempvoucher v");
    sb.append(" where a.ce01Module = r.tranType");
    sb.append(" and a.sTranId = r.tranId");
    sb.append(" and a.accDFModule = v.accDFModule");
    sb.append(" and r.sourceType = v.ce01Module");
    sb.append(" and r.sourceId = v.sTranId");
    sb.append(" and v.ce01Module = '" + tranType + "'");
    sb.append(" and v.sumJLId = " + jlId);
    sb.append(" and a.sumJLId != 0");
    sb.append(" and a.reverse = 0");
    SqlTable chkTable = CawDs.getResult(sb.toString());
    if (chkTable != null && chkTable.size() > 0) {
      List<String> tranList = ListLib.newList();
      // Journal ids are compared as text, since getValueStr supplies both sides.
      for (int rec : tranTable) {
        tranList.add(tranTable.getValueStr(rec, "jlId"));
      }
      boolean flag = false;
      for (int rec : chkTable) {
        if (!tranList.contains(chkTable.getValueStr(rec, "sumJLId"))) {
          flag = true;
          break;
        }
      }
      if (flag) {
        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
        String info = CawGlobal.getMess("ce01_ac.revertError");
        msg.setInfo_desc(info);
      }
      return msg;
    }
    return msg;
  }

  /**
   * Writes voucher links from temp vouchers back onto the module's main table on conn. accDF sets
   * accjlId from sumJLId along with accdfId; any other kind sets accdfsId and stkjlId and also
   * updates stockmovement, and the callers shown pass only accDF or accDFS. Returns null on
   * success or when the table lacks the needed column, and SQL_EXCEPTION after logging a failure.
   */
  public CheckMsg updateMainField(final String moduleName, final String accDFModule, final String tranIds,
                                  final String tempIds, final Connection conn) {
    String mainTableName = CawGlobal.getModule(moduleName).getMainTable();
    DdTable ddTable = CawGlobal.getDDTable(mainTableName);
    if (ddTable != null && (!accDFModule.equals("accDF") || ddTable.getColumn().containsKey("accdfId")) &&
        (!accDFModule.equals("accDFS") || ddTable.getColumn().containsKey("accdfsId"))) {
      StringBuilder sb = new StringBuilder();
      sb.append(" update " + mainTableName + " a, actempvoucher b");
      if (accDFModule.equals("accDF")) {
        sb.append(" set a.accjlId = b.sumJLId");
        sb.append(" , a.accdfId = b.accdfId");
      } else {
        sb.append(" set a.accdfsId = b.accdfId");
        sb.append(" , a.stkjlId = b.sumJLId");
      }
      sb.append(" where b.ce01Module = '" + moduleName + "'");
      sb.append(" and b.accDFModule = '" + accDFModule + "'");
      sb.append(" and b.sourceMappingKey = ''");
      // pos rows match a reversed temp voucher through offSetTranId and a normal one through id;
      // other modules also require equal expired values.
      if ("pos".equals(moduleName)) {
        sb.append(" and (");
        sb.append(" (b.reverse = 1 and b.sTranId = a.offSetTranId)");
        sb.append(" or ");
        sb.append(" (b.reverse = 0 and b.sTranId = a.id)");
        sb.append(" ) ");
      } else {
        sb.append(" and b.sTranId = a.id");
        sb.append(" and b.expired = a.expired");
      }
      // Both id filters are optional; with neither, every matching temp voucher of the module is
      // written back.
      if (!StringLib.isEmpty(tranIds)) {
        sb.append(" and b.sTranId in (" + tranIds + ")");
      }
      if (!StringLib.isEmpty(tempIds)) {
        sb.append(" and b.id in (" + tempIds + ")");
      }
      if (accDFModule.equals("accDFS")) {
        sb.append(";");
        // stockmovement copies from the main table when ids are known, because that table was
        // updated by the statement above; with only temp ids it reads sumJLId straight from the
        // temp vouchers. With neither, no second statement is added.
        if (!StringLib.isEmpty(tranIds)) {
          sb.append(" update stockmovement a, " + mainTableName + " m");
          sb.append(" set a.stkjlId = m.stkjlId");
          sb.append(" where m.id in (" + tranIds + ")");
          sb.append(" and a.tranType = '" + moduleName + "'");
          sb.append(" and a.tranId = m.id");
        } else if (!StringLib.isEmpty(tempIds)) {
          sb.append(" update stockmovement a, actempvoucher b");
          sb.append(" set a.stkjlId = b.sumJLId");
          sb.append(" where b.id in (" + tempIds + ")");
          sb.append(" and a.tranType = '" + moduleName + "'");
          sb.append(" and a.tranId = b.sTranId");
        }
      }
      List<String> sqlList = ListLib.newList();
      sqlList.add(sb.toString());
      // For accDFS both statements go into one string joined by ';' and run together in a single
      // call.
      try {
        VoucherLib.runSqlException(conn, sqlList);
      } catch (Exception e) {
        CawLog.logException(e);
        return CheckMsgLib.createMsg(CawError.SQL_EXCEPTION, "");
      }
    }
    return null;
  }

}
