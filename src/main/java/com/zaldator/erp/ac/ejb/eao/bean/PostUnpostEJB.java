/*
 * Posts and unposts accounting vouchers for one entity (beId), and reports which vouchers have
 * adjustment lines or deposit settlements. checkVoucherInfo collects the voucher ids and
 * registration ids from the given table. It then queries for adjustment lines and for
 * deposit-settled receivable or payable registrations. doPost runs the VoucherLib checks first and
 * stops at the first failure. It then gathers posting or unposting statements, with batch-number
 * status updates, per module or per voucher, and runs them all in a single CawDs call at the end.
 * wsDoPost is the REST entry: it turns a JSON voucher list into a SqlTable and returns doPost's
 * one-row status table as JSON.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherLib;
import com.zaldator.erp.ac.share.interfaces.local.PostUnpostLocal;
import com.zaldator.erp.ac.share.interfaces.restful.PostUnpostRestful;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_ac/PostUnpostEJB")
@Local({PostUnpostLocal.class, PostUnpostRestful.class})
public class PostUnpostEJB implements PostUnpostLocal, PostUnpostRestful {

  @Override
  public Map<String, List<String>> checkVoucherInfo(SqlTable voucherTable) {
    // Defaults to the main ledger source "jl", whose header and line tables are maint and t.
    return checkVoucherInfo(voucherTable, "jl");
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public Map<String, List<String>> checkVoucherInfo(SqlTable voucherTable, String jlDataSource) {
    // The result always holds both keys, adjList and depoList, each a list of "module^v^id"
    // strings; each list is empty rather than absent when nothing matches.
    Map<String, List<String>> voucherInfo = new HashMap<>();
    // 凭证存在调整数据
    List<String> adjList = new ArrayList<>();
    // 凭证有按金应收付登记
    List<String> depoList = new ArrayList<>();

    String idList = "";
    String recList = "";
    String payList = "";

    // SqlTable rows are numbered from 1. Every row adds its id to idList, and recReg or payReg
    // rows also add their sTranId to their own list; for example, rows with ids 5 and 7 give
    // idList "5,7".
    for (int rec = 1; rec <= voucherTable.size(); rec++) {
      if (!StringLib.isEmpty(idList)) {
        idList += ",";
      }
      idList += voucherTable.getLong(rec, "id");

      // 应收登记或应付登记，要判断有无按金业务
      if ("recReg".equals(voucherTable.getValueStr(rec, "ce01Module"))) {
        if (!StringLib.isEmpty(recList)) recList += ",";
        recList += voucherTable.getLong(rec, "sTranId");
      } else if ("payReg".equals(voucherTable.getValueStr(rec, "ce01Module"))) {
        if (!StringLib.isEmpty(payList)) payList += ",";
        payList += voucherTable.getLong(rec, "sTranId");
      }
    }

    if (!StringLib.isEmpty(idList)) {
      String mainName = "maint";
      String tName = "t";

      // Picks the header and line table pair for the source. An unrecognised source keeps maint
      // and t, but the adjustment query below runs only for jl and extjl, so acBudget never fills
      // adjList.
      if (jlDataSource.equals("jl")) {
        mainName = "maint";
        tName = "t";
      } else if (jlDataSource.equals("extjl")) {
        mainName = "extmaint";
        tName = "extt";
      } else if (jlDataSource.equals("acBudget")) {
        mainName = "acmainbudt";
        tName = "acbudt";
      }

      if (MacUtil.isIn(jlDataSource, new String[]{"jl", "extjl"})) {
        StringBuilder sb = new StringBuilder();

        sb.append(" select a.id, a.ce01Module" );
        sb.append(" from " + mainName + " a" );
        sb.append(" where a.id in (" + idList + ")" );
        // EXISTS yields one row per header however many of its lines have isAdj = 1, so each
        // adjusted voucher is listed once.
        sb.append(" and exists (select 1 from " + tName + " as t where a.id = t.hId and t.isAdj = 1)");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
          for (int rec = 1; rec <= chkTable.size(); rec++) {
            // Joins module and id with "^v^", for example "recReg^v^5".
            adjList.add(chkTable.getValueStr(rec, "ce01Module") + "^v^" +
                chkTable.getValueStr(rec, "id"));
          }
        }
      }
    }

    // 判断有无按金业务存在
    if (!StringLib.isEmpty(recList)) {
      // Looks for deposit settlement lines of the receivable registrations. The query returns one
      // row per matching line, so a registration with two deposit lines adds two equal entries to
      // depoList.
      StringBuilder sb = new StringBuilder();

      sb.append(" select a.hId, a.ce01Module" );
      sb.append(" from recregt a" );
      sb.append(" where a.hId in (" + recList + ")" );
      sb.append(" and a.settleType = 'deposit'");

      SqlTable chkTable = CawDs.getSqlResult(sb.toString());
      if (chkTable != null && chkTable.size() > 0) {
        for (int rec = 1; rec <= chkTable.size(); rec++) {
          depoList.add(chkTable.getValueStr(rec, "ce01Module") + "^v^" +
              chkTable.getValueStr(rec, "hId"));
        }
      }
    }

    // Runs the same deposit check on payable registration lines; payable and receivable hits both
    // go into depoList.
    if (!StringLib.isEmpty(payList)) {
      StringBuilder sb = new StringBuilder();

      sb.append(" select a.hId, a.ce01Module" );
      sb.append(" from payregt a" );
      sb.append(" where a.hId in (" + payList + ")" );
      sb.append(" and a.settleType = 'deposit'");

      SqlTable chkTable = CawDs.getSqlResult(sb.toString());
      if (chkTable != null && chkTable.size() > 0) {
        for (int rec = 1; rec <= chkTable.size(); rec++) {
          depoList.add(chkTable.getValueStr(rec, "ce01Module") + "^v^" +
              chkTable.getValueStr(rec, "hId"));
        }
      }
    }

    voucherInfo.put("adjList", adjList);
    voucherInfo.put("depoList", depoList);

    return voucherInfo;
  }

  @Override
  public Response wsDoPost(long beId, boolean isPost, JSONObject entityParam) {
    SqlTable voucherList = null;
    // A null entityParam or a missing voucherList key leaves voucherList null, and doPost answers
    // that with status false and the fail message.
    if (entityParam != null && entityParam.containsKey("voucherList")) {
      voucherList = MacJSONUtil.jsonToObject(entityParam.getString("voucherList"), SqlTable.class);
    }
    SqlTable retTable = doPost(beId, isPost, voucherList);
    return Response.ok(MacJSONUtil.objectToJson(retTable)).build();
  }

  @Override
  public SqlTable doPost(long beId, boolean isPost, SqlTable voucherList) {
    // Uses the "jl" ledger source, as checkVoucherInfo does.
    return doPost(beId, isPost, voucherList, "jl");
  }

  @SuppressWarnings({"ConstantConditions", "unchecked"})
  @Override
  public SqlTable doPost(long beId, boolean isPost, SqlTable voucherList, String jlDataSource) {
    // The returned table always has exactly one row with status and message. Status starts true
    // and is set false on each early return and when the list is null or empty.
    SqlTable retTable = new SqlTable();

    retTable.addField(new SqlTableField("status", Boolean.class));
    retTable.addField(new SqlTableField("message", String.class));

    retTable.addRow();
    retTable.setValue(1, "status", true);

    if (voucherList != null && voucherList.size() > 0) {
      List<ArrayList<String>> batchVoucherSql = new ArrayList<>();

      StringBuffer sb = new StringBuffer();
      if (isPost) { // 过账
        // Validation runs before any statement is gathered, so a failed check returns CheckMsg's
        // description and nothing is executed.
        CheckMsg msg = VoucherLib.beforePostVoucher(beId, voucherList, jlDataSource);
        if (msg != null && !msg.isPass()) {
          retTable.setValue(1, "status", false);
          retTable.setValue(1, "message", msg.getInfo_desc());
          return retTable;
        }

        // When batch-number governance is on, a single row without batchNo rejects the whole
        // request.
        if (FinanceUtil.isEnabledBatchNoGovern(beId)) {
          for (int i = 1; i <= voucherList.size(); i++) {
            if (StringLib.isEmpty(voucherList.getString(i, "batchNo"))) {
              retTable.setValue(1, "status", false);
              retTable.setValue(1, "message", CawGlobal.getMess("ce01_ac.postedBatchNoRequired"));
              return retTable;
            }
          }
        }

        // Caches each distinct module's main table name. The key set then drives one pass per
        // module below.
        Map<String, String> moduleTable = new HashMap<>();
        for (int i = 1; i <= voucherList.size(); i++) {
          String moduleName = voucherList.getString(i, "ce01Module");
          if (!moduleTable.containsKey(moduleName)) {
            moduleTable.put(moduleName,
                CawGlobal.getModule(moduleName).getMainTable());
          }
        }

        Set<String> moduleList = moduleTable.keySet();
        Iterator<String> iter = moduleList.iterator();
        String idList = "";
        String jvIds = "";
        String curModuleName = "";

        Map<Long, String> sTranJlMap = new HashMap<>();

        SqlTable myMainData = null;

        while (iter.hasNext()) {
          curModuleName = iter.next().toString();

          // oneTranManyJl lets one source document own several vouchers. Only then is sTranJlMap
          // filled; otherwise generatePostingVoucher receives null as the voucher list.
          boolean oneTranManyJl = false;
          Module module = CawGlobal.getModule(curModuleName);
          if (module != null && ConvertLib.toBoolean(module.getParam().get("oneTranManyJl"))) {
            oneTranManyJl = true;
          }

          jvIds = "";
          idList = "";
          // a module's own documents' vouchers: another module's document of the same id keeps all of its
          sTranJlMap.clear();

          // Splits this module's rows. sTranId 0 means a voucher with no source document, which
          // goes into jvIds by voucher id. Other rows go into idList by source id, or by voucher
          // id when the module name equals the data source name.
          for (int i = 1; i <= voucherList.size(); i++) { // 填充单据类型与单据数据
            if (curModuleName.equals(voucherList.getString(i, "ce01Module"))) {
              long sTranId = voucherList.getLong(i, "sTranId");
              if (sTranId == 0) {
                if (!StringLib.isEmpty(jvIds)) {
                  jvIds += ",";
                }
                jvIds += voucherList.getLong(i, "jlId");
              } else {
                if (!StringLib.isEmpty(idList)) {
                  idList += ",";
                }
                idList += jlDataSource.equals(curModuleName) ? voucherList.getLong(i, "jlId"): sTranId;
                // 如果一个单据生成多个凭证
                if (oneTranManyJl) {
                  // Appends the voucher id to the document's entry; for example, two rows for
                  // document 12 with vouchers 101 and 102 leave "101,102" under key 12.
                  String jlIds = ConvertLib.toString(sTranJlMap.get(sTranId));
                  if (!StringLib.isEmpty(jlIds)) {
                    jlIds += "," + voucherList.getLong(i, "jlId");
                  } else {
                    jlIds += voucherList.getLong(i, "jlId");
                  }
                  sTranJlMap.put(sTranId, jlIds);
                }
              }
            }
          }

          if (!StringLib.isEmpty(idList)) { // 存在单据数据
            sb = new StringBuffer();
            sb.append("select a.id ");
            // Re-reads the ids from the module's main table, limited to beId. Only documents that
            // exist for this entity get posted, and each only once even if several rows name it.
            sb.append("from " + moduleTable.get(curModuleName) + " as a ");
            sb.append("where a.beId = " + beId + " ");
            sb.append("and a.id in (" + idList + ") ;");

            myMainData = CawDs.getSqlResult(sb.toString());
            if (myMainData != null && myMainData.size() > 0) {
              Object result = null;
              for (int i = 1; i <= myMainData.size(); i++) {
                long tranId = myMainData.getLong(i, "id");
                result = VoucherLib.generatePostingVoucher(beId, tranId, curModuleName, sTranJlMap.get(tranId), jlDataSource);

                // Each document's batch-number status statement is queued ahead of its posting
                // statements, and the final run keeps that order.
                if (FinanceUtil.isEnabledBatchNo(beId)) {
                  ArrayList<String> batchNoSql = new ArrayList<>();
                  batchNoSql.add(FinanceUtil.genUpdateBatchNoPostStatusSql(beId, curModuleName, tranId, isPost));
                  batchVoucherSql.add(batchNoSql);
                }

                // generatePostingVoucher returns an Object; only a List result adds statements,
                // and any other result is ignored.
                if (result != null && result instanceof List) {
                  batchVoucherSql.add((ArrayList<String>) result);
                }
              }
            }
          }

          if (!StringLib.isEmpty(jvIds)) { // 存在无来源单据的凭证
            // Vouchers without a source document are posted together in one call, with tranId 0
            // and the comma list of voucher ids.
            Object result = VoucherLib.generatePostingVoucher(
                beId, 0, curModuleName, jvIds, jlDataSource);

            // For these vouchers, batch-number status follows the documents that actempvoucher
            // records under those summary voucher ids, with one statement per distinct sTranId.
            // This path applies only to the jl and extjl sources.
            if (FinanceUtil.isEnabledBatchNo(beId) && MacUtil.isIn(jlDataSource, new String[]{"jl", "extjl"})) {
              sb = new StringBuffer();
              sb.append("select distinct a.sTranId ");
              sb.append("from actempvoucher as a ");
              sb.append("where a.beId = " + beId + " ");
              sb.append("and a.sumJlId in (" + jvIds + ") ;");

              myMainData = CawDs.getSqlResult(sb.toString());
              if (myMainData != null && myMainData.size() > 0) {
                // Iterating a SqlTable yields row numbers, which are then used as the row argument
                // of getLong.
                for (int rec : myMainData) {
                  long tranId = myMainData.getLong(rec, "sTranId");
                  ArrayList<String> batchNoSql = new ArrayList<>();

                  batchNoSql.add(FinanceUtil.genUpdateBatchNoPostStatusSql(beId, curModuleName, tranId, isPost));
                  batchVoucherSql.add(batchNoSql);
                }
              }
            }

            if (result != null && result instanceof List) {
              batchVoucherSql.add((ArrayList<String>) result);
            }
          }
        }
      } else { // 取消过账
        // Unposting works voucher by voucher instead of grouping by module, and needs no main
        // table lookup.
        CheckMsg msg = VoucherLib.beforeUnpostingVoucher(beId, voucherList, jlDataSource);
        if (msg != null && !msg.isPass()) {
          retTable.setValue(1, "status", false);
          retTable.setValue(1, "message", msg.getInfo_desc());
          return retTable;
        }

        Object result = null;
        String curModuleName;
        long jlId;
        long sTranId;
        for (int i = 1; i <= voucherList.size(); i++) {
          jlId = voucherList.getLong(i, "jlId");
          sTranId = voucherList.getLong(i, "sTranId");
          curModuleName = voucherList.getString(i, "ce01Module");

          result = VoucherLib.generateUnpostingVoucher(beId, jlId, curModuleName, jlDataSource);

          if (FinanceUtil.isEnabledBatchNo(beId)) {
            // A voucher with a source document resets that document's batch-number status. A
            // voucher without one finds its documents through actempvoucher, as in posting.
            if (sTranId != 0) {
              ArrayList<String> batchNoSql = new ArrayList<>();
              batchNoSql.add(FinanceUtil.genUpdateBatchNoPostStatusSql(beId, curModuleName, sTranId, isPost));
              batchVoucherSql.add(batchNoSql);
            } else if (MacUtil.isIn(jlDataSource, new String[]{"jl", "extjl"})) {

              sb = new StringBuffer();
              sb.append("select distinct a.sTranId ");
              sb.append("from actempvoucher as a ");
              sb.append("where a.beId = " + beId + " ");
              sb.append("and a.sumJlId in (" + jlId + ") ;");

              SqlTable myMainData = CawDs.getSqlResult(sb.toString());
              if (myMainData != null && myMainData.size() > 0) {
                for (int rec : myMainData) {
                  long tranId = myMainData.getLong(rec, "sTranId");
                  ArrayList<String> batchNoSql = new ArrayList<>();

                  batchNoSql.add(FinanceUtil.genUpdateBatchNoPostStatusSql(beId, curModuleName, tranId, isPost));
                  batchVoucherSql.add(batchNoSql);
                }
              }
            }
          }

          if (result != null && result instanceof List) {
            batchVoucherSql.add((ArrayList<String>) result);
          }
        }
      }

      // All queued statements are appended in queue order with nothing added between them and sent
      // as one script; the queries built in this class end in their own ";".
      if (batchVoucherSql.size() > 0) {
        sb = new StringBuffer();
        for (ArrayList<String> myList : batchVoucherSql) {
          for (String sql : myList) {
            sb.append(sql);
          }
        }
        CawDs.getSqlResult(sb.toString());
      }

      // The success message is set without checking the outcome of the script call.
      if (isPost) {
        retTable.setString(1, "message", CawGlobal.getMess("ce01_ac.postingSuccess"));
      } else {
        retTable.setString(1, "message", CawGlobal.getMess("ce01_ac.unpostingSuccess"));
      }
    } else {
      // A null or empty voucher list counts as a failure for both posting and unposting.
      retTable.setValue(1, "status", false);
      if (isPost) {
        retTable.setString(1, "message", CawGlobal.getMess("ce01_ac.postingFail"));
      } else {
        retTable.setString(1, "message", CawGlobal.getMess("ce01_ac.unpostingFail"));
      }
    }

    return retTable;
  }

}
