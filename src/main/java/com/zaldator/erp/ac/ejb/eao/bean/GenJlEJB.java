/*
 * Turns a re-rate (exchange revaluation) document, passed in as a JSON string, into journal
 * vouchers that post the domestic-amount difference caused by new currency rates. genJl parses the
 * document and creates a "jl" entity through the CRUD bean. For each account flagged for
 * revaluation, it groups balances through loadGroupedVoucher and groupData and adds three lines
 * per currency group, then saves the entity with a mirror insert. getGenJLSql instead groups
 * balances with FinanceUtil, nets each group's difference, and returns SQL statements that replace
 * earlier vouchers for the same beId, module and sTranId, plus a reversing voucher for "reRate".
 * Both methods return either a result (an entity id or a SQL list) or a list of CheckMsg errors,
 * so callers must check the type returned.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.data.TableGroupSelectAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.ejb.checker.FinanceCheckerUtil;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherLib;
import com.zaldator.erp.ac.share.interfaces.local.AccountBalLocal;
import com.zaldator.erp.ac.share.interfaces.local.GenJlLocal;
import com.zaldator.erp.ac.share.interfaces.local.JlLocal;
import com.zaldator.erp.ac.share.interfaces.local.VoidUnvoidLocal;
import com.zaldator.erp.ac.share.interfaces.restful.GenJlRestful;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Stateless bean serving both the local and the restful interface; it keeps no state of its own
 * beyond the injected beans, so each call works only from its arguments.
 */
@Stateless(name = "ce01_ac/GenJlEJB")
@Local({GenJlLocal.class, GenJlRestful.class})
public class GenJlEJB implements GenJlLocal, GenJlRestful {

  // CRUD action used by genJl to create the blank "jl" entity and later to save it.
  @EJB
  CawEntityCurdAction curdEJB;

  // Supplies the account balance tables that both generation paths group and revalue.
  @EJB
  AccountBalLocal accountBalEJB;

  @EJB
  protected MacSearchLocal search;

  @EJB
  JlLocal jlEJB;


  /**
   * 為重新定匯的單據自動生成正確的Jl, 並建立在Je/Mir上程式遇到差異時, 會讓儲存因驗證不過而失敗
   *
   * @param beId         帳套Id
   * @param sTranId      ST Log
   * @param moduleName   當前單據Module
   * @param entityString 單據的Entity
   */
  public Object genJl(long beId, long sTranId, String moduleName, String entityString) {
    // Collects the error messages that are returned in place of an entity id when a check fails.
    List<CheckMsg> msgs = ListLib.newList();

    SqlEntity reRateEntity = null;
    // An empty or null entity string leaves reRateEntity null, and the method then returns the
    // Integer 0 rather than a message list.
    if (!StringLib.isEmpty(entityString)) {
      reRateEntity = JSON.parseObject(entityString, SqlEntity.class);
    }
    if (reRateEntity == null) {
      return 0;
    }
    // Main data holds the header fields in row 1; "reratet" holds the new rate per curId, and
    // "rerateacct" lists the accounts, each with a revaluate flag.
    SqlTable mainrerate = reRateEntity.getMainData();
    SqlTable reratet = reRateEntity.getData("reratet");
    SqlTable rerateacct = reRateEntity.getData("rerateacct");

    // A fresh "jl" entity is created through the CRUD bean, and its main and "t" tables are filled
    // below; if no entity comes back, the method returns 0.
    SeCreateParam param = new SeCreateParam("jl");
    param.setMenuCode("jl");
    EntityResult result = curdEJB.createEntity(param);
    SqlEntity JlEntity = result.getEntity();

    if (JlEntity == null) {
      return 0;
    }

    // Only row 1 of the document's main table is read, so its tDate decides the accounting period
    // for the header and every line.
    Date tDate = (Date) mainrerate.getValue(1, "tDate");
    SqlTable accPeriodTDate = MacUtil.getAccprdTable(beId, tDate);
    // A missing period table or an empty one stops generation, with an error whose %module%
    // placeholder is replaced by the period-setting menu name.
    if (accPeriodTDate == null || accPeriodTDate.size() <= 0) {
      String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(beId, accPeriodTDate));
      errorMsg = errorMsg.replace("%module%", "[" + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "]");
      CheckMsg invalidPeriod = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
      invalidPeriod.setInfo_desc(errorMsg);
      msgs.add(invalidPeriod);
      return msgs;
    }
    // The domestic currency id is used for the header and for every gain/loss line, both of which
    // carry rate 1.
    long domCurId = MacUtil.getDomCurId(beId);

    SqlTable maint = JlEntity.getMainData();
    SqlTable t = JlEntity.getData("t");
    // The header copies code, doctype, staff, department and batch from the document and is marked
    // postStatus "U", so the voucher starts unposted.
    maint.setValue(1, "ce01Module", moduleName);
    maint.setValue(1, "beId", beId);
    maint.setValue(1, "curId", domCurId);
    maint.setValue(1, "rate", 1);
    maint.setValue(1, "code", mainrerate.getString(1, "code"));
    maint.setValue(1, "doctypeId", mainrerate.getLong(1, "jlTypeId"));
    maint.setValue(1, "staffId", mainrerate.getLong(1, "staffId"));
    maint.setValue(1, "sTranId", sTranId);
    maint.setValue(1, "postStatus", "U");
    maint.setValue(1, "tDate", tDate);
    maint.setValue(1, "monthlyPeriodId", accPeriodTDate.getLong(1, "monthlyPeriodId"));
    maint.setValue(1, "weeklyPeriodId", accPeriodTDate.getLong(1, "weeklyPeriodId"));
    maint.setValue(1, "virDeptId", mainrerate.getLong(1, "virDeptId"));
    maint.setValue(1, "batchNo", mainrerate.getString(1, "batchNo"));

    // Tables are 1-based. Only accounts whose revaluate box is ticked are processed, and each
    // one's grouped balances are loaded once.
    for (int i = 1; i <= rerateacct.size(); i++) {
      long accId = rerateacct.getLong(i, "accId");
      // account被勾選
      if (rerateacct.getBoolean(i, "revaluate")) {

        // 有group金額模擬Jl, 再做model, 因為是多筆的curId要找同一個rate
        SqlTable voucherInfo = loadGroupedVoucher(beId, accId, tDate, mainrerate, sTranId, moduleName);
        // A null or empty grouped result leaves this account without lines, and the loop moves on.
        if (voucherInfo != null && voucherInfo.size() > 0) {
          int row = 0;
          double o_domAmt = 0;
          double n_domAmt = 0;
          double exRatediff = 0;

          // 獲取當前單據(reRate)的匯兌損益科目
          long accPlAccId = mainrerate.getLong(1, "accPlId");

          // 獲取金額總數的décimal
          int amtDecimal = MacUtil.getAmtDecimal(beId);

          // 拆成三筆Jl
          for (int j = 1; j <= voucherInfo.size(); j++) {
            // 尋找reratet資料, 因為一張單據預計只會有一個curId原本或new的rate, 拿出來去comparison
            int rec = MacSqlTableLib.seek(reratet, new String[]{"curId"}, voucherInfo, new String[]{"curId"}, j);
            if (rec != -1) {
              // reloadAcc裡面的rate是單據上的rate, 有可能和reratet上的重定匯的rate不同
              if (voucherInfo.getDouble(j, "rate") != reratet.getDouble(rec, "rate")) {
                // 做模擬Jl date, 一筆某一個curId在重定匯前, 一筆重定匯後
                // 逐筆套公式: 生成accBal的domAmt和重定匯後的domAmt差異的三筆Jl

                // 原單據amt * 原單據rate = 原domAmt
                o_domAmt = MathLib.round(voucherInfo.getDouble(j, "amt") * voucherInfo.getDouble(j, "rate"), amtDecimal);
                // amt * 重定rate = new domAmt
                n_domAmt = MathLib.round(voucherInfo.getDouble(j, "amt") * reratet.getDouble(rec, "rate"), amtDecimal);

                // 新的算出來的domAmt減去原單據的domAmt = 匯率損益
                exRatediff = n_domAmt - o_domAmt;

                // 有匯率損益(new - old != 0), 才會生jl
                if (exRatediff != 0) {
                  // 原單據
                  row = t.addRow(); //t1
                  t.setValue(row, "accId", accId);
                  t.setValue(row, "curId", voucherInfo.getLong(j, "curId"));
                  t.setValue(row, "rate", voucherInfo.getDouble(j, "rate"));
                  t.setValue(row, "amt", voucherInfo.getDouble(j, "amt"));
                  t.setValue(row, "domAmt", o_domAmt);
                  t.setValue(row, "tDate", tDate);
                  t.setValue(row, "monthlyPeriodId", accPeriodTDate.getLong(1, "monthlyPeriodId"));
                  t.setValue(row, "weeklyPeriodId", accPeriodTDate.getLong(1, "weeklyPeriodId"));
                  t.setValue(row, "sTranId", sTranId);
                  t.setValue(row, "jlTypeId", voucherInfo.getLong(j, "jlTypeId"));
                  t.setValue(row, "c_d", voucherInfo.getInteger(j, "c_d") * -1); // 反轉原單據的c_d
                  t.setValue(row, "cusId", voucherInfo.getLong(j, "cusId"));
                  t.setValue(row, "venId", voucherInfo.getLong(j, "venId"));
                  t.setValue(row, "proId", voucherInfo.getLong(j, "proId"));
                  t.setValue(row, "staffId", voucherInfo.getLong(j, "staffId"));
                  t.setValue(row, "cnDeptId", voucherInfo.getLong(j, "cnDeptId"));
                  t.setValue(row, "virDeptId", voucherInfo.getLong(j, "virDeptId"));
                  t.setBoolean(row, "reconciled", false);
                  t.setBoolean(row, "adjustment", false);
                  t.setValue(row, "reconDate", DateLib.getEmptyTime());
                  // All thirty AI analysis columns are copied from the grouped row; columns that
                  // groupData did not fill come through as the grouped table returns them.
                  for (int k = 1; k <= 30; k++) {
                    t.setValue(row, "AI" + k, voucherInfo.getLong(j, "AI" + k));
                  }

                  // 重定匯單據
                  row = t.addRow(); // t2
                  t.setValue(row, "accId", accId);
                  t.setValue(row, "curId", voucherInfo.getLong(j, "curId"));
                  t.setValue(row, "rate", reratet.getDouble(rec, "rate"));
                  t.setValue(row, "amt", voucherInfo.getDouble(j, "amt"));
                  t.setValue(row, "domAmt", n_domAmt);
                  t.setValue(row, "tDate", tDate);
                  t.setValue(row, "monthlyPeriodId", accPeriodTDate.getLong(1, "monthlyPeriodId"));
                  t.setValue(row, "weeklyPeriodId", accPeriodTDate.getLong(1, "weeklyPeriodId"));
                  t.setValue(row, "sTranId", sTranId);
                  t.setValue(row, "jlTypeId", voucherInfo.getLong(j, "jlTypeId"));
                  t.setValue(row, "c_d", voucherInfo.getInteger(j, "c_d")); // c_d不調整
                  t.setValue(row, "cusId", voucherInfo.getLong(j, "cusId"));
                  t.setValue(row, "venId", voucherInfo.getLong(j, "venId"));
                  t.setValue(row, "proId", voucherInfo.getLong(j, "proId"));
                  t.setValue(row, "staffId", voucherInfo.getLong(j, "staffId"));
                  t.setValue(row, "cnDeptId", voucherInfo.getLong(j, "cnDeptId"));
                  t.setValue(row, "virDeptId", voucherInfo.getLong(j, "virDeptId"));
                  t.setBoolean(row, "reconciled", false);
                  t.setBoolean(row, "adjustment", false);
                  t.setValue(row, "reconDate", DateLib.getEmptyTime());
                  for (int k = 1; k <= 30; k++) {
                    t.setValue(row, "AI" + k, voucherInfo.getLong(j, "AI" + k));
                  }

                  // 拿差異的exRatediff去做匯兌損益, 放入匯兌損益科目
                  row = t.addRow(); // t3
                  t.setValue(row, "accId", accPlAccId);
                  t.setValue(row, "curId", domCurId);
                  t.setValue(row, "rate", 1);
                  t.setValue(row, "amt", MathLib.abs(exRatediff));
                  t.setValue(row, "domAmt", MathLib.abs(exRatediff));
                  t.setValue(row, "tDate", tDate);
                  t.setValue(row, "monthlyPeriodId", accPeriodTDate.getLong(1, "monthlyPeriodId"));
                  t.setValue(row, "weeklyPeriodId", accPeriodTDate.getLong(1, "weeklyPeriodId"));
                  t.setValue(row, "sTranId", sTranId);
                  t.setValue(row, "jlTypeId", voucherInfo.getLong(j, "jlTypeId"));
                  t.setValue(row, "c_d", exRatediff > 0 ? voucherInfo.getInteger(j, "c_d") * -1 : voucherInfo.getInteger(j, "c_d")); //收益時反轉c_d, 損失時沿用現有c_d
                  t.setValue(row, "cusId", voucherInfo.getLong(j, "cusId"));
                  t.setValue(row, "venId", voucherInfo.getLong(j, "venId"));
                  t.setValue(row, "proId", voucherInfo.getLong(j, "proId"));
                  t.setValue(row, "staffId", voucherInfo.getLong(j, "staffId"));
                  t.setValue(row, "cnDeptId", voucherInfo.getLong(j, "cnDeptId"));
                  t.setValue(row, "virDeptId", voucherInfo.getLong(j, "virDeptId"));
                  t.setBoolean(row, "reconciled", false);
                  t.setBoolean(row, "adjustment", false);
                  t.setValue(row, "reconDate", DateLib.getEmptyTime());
                  for (int k = 1; k <= 30; k++) {
                    t.setValue(row, "AI" + k, voucherInfo.getLong(j, "AI" + k));
                  }
                }
              }
            }
          }
        }
      }
    }

    // The filled entity is saved as "jl" with mirror insert turned on. An entity id is set only
    // when the created entity already has a positive id.
    SeSaveParam saveParam = new SeSaveParam("jl");
    saveParam.setMenuCode("jl");
    saveParam.setSqlEntity(JlEntity);
    saveParam.setInsertMir(true);
    long thisEntityId = JlEntity.getMainData().getLong(1, "id");
    if (thisEntityId > 0) {
      saveParam.setEntityId(thisEntityId);
    }
    // The result is the saved entity id on pass, the validation messages on failure, or a generic
    // jvGenFail message when the CRUD bean returns nothing.
    CheckResult result2 = curdEJB.updateEntity(saveParam);
    if (result2 != null) {
      if (result2.isPass()) {
        return result2.getEntityId();
      } else {
        return result2.getMsgs();
      }
    } else {
      CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.jvGenFail"));
      msg.setInfo_desc(CawGlobal.getMess("ce01_ac.jvGenFail"));
      msgs.add(msg);
      return msgs;
    }
  }


  /**
   * 利用loadAccBal產生原始loadData，將其結果進行groupData
   *
   * @param beId       帳套Id
   * @param accId      科目Id
   * @param tDate      單據日期
   * @param mainData   AgWorkspace上的table
   * @param sTranId    st log
   * @param moduleName 單據Module
   * @return reloadGroupedVoucher
   */
  public SqlTable loadGroupedVoucher(long beId, long accId, Date tDate, SqlTable mainData, long sTranId, String moduleName) {
    // The five-argument loadAccBal is given the date as a string; only the first returned table is
    // grouped, and null is returned when the list or that table is null.
    List<SqlTable> myTables = accountBalEJB.loadAccBal(beId, accId, sTranId, moduleName, DateLib.dateToString(tDate));
    if (myTables != null) {
      SqlTable myResult = myTables.get(0);
      if (myResult != null) {
        return groupData(accId, myResult, mainData);
      }
    }
    return null;
  }


  /**
   * reload時把符合group條件的資料, 合併成一條
   *
   * @param accId     : 科目Id
   * @param dataTable : 利用loadAccBal產生的sqlTable
   * @param mainData  : AgWorkspace元件目前的值
   * @return group後的資料
   */
  public SqlTable groupData(long accId, SqlTable dataTable, SqlTable mainData) {
    // Merges balance rows that share currency, rate, direction and every dimension switched on in
    // mainData row 1. The amounts of merged rows are summed.
    if (dataTable == null) {
      return null;
    }

    // The anonymous adapter defines the result columns, what a merged row takes from each source
    // row, and the key that decides which source rows merge.
    TableGroupSelectAdapter select = new TableGroupSelectAdapter(dataTable) {

      @Override
      public void adjustResultStru(SqlTable result) {
        // 新增欄位acc id並新增AI欄位
        result.addField(new SqlTableField("accId", Long.class));
        result.addField(new SqlTableField("curId", Long.class));
        result.addField(new SqlTableField("sym", String.class));
        result.addField(new SqlTableField("rate", Double.class)); // source資料rate, 用來交叉計算domAmt
        result.addField(new SqlTableField("amt", Double.class));
        result.addField(new SqlTableField("c_d", Integer.class));
        result.addField(new SqlTableField("staffId", Long.class));
        result.addField(new SqlTableField("cnDeptId", Long.class));
        result.addField(new SqlTableField("virDeptId", Long.class));
        result.addField(new SqlTableField("proId", Long.class));
        result.addField(new SqlTableField("cusId", Long.class));
        result.addField(new SqlTableField("venId", Long.class));
        for (int i = 1; i <= 30; i++) {
          result.addField(new SqlTableField("AI" + i, Long.class));
        }
      }

      @Override
      public boolean condition() {
        // 可設定condition, 只有符合的資料才會採用group
        return true;
      }

      @Override
      public void groupReuslt(SqlTable result, int row) {

        // Currency, symbol, rate and c_d are copied from the source row; they are part of the key,
        // so every row in a group has the same values.
        result.setLong(row, "accId", accId);
        result.setLong(row, "curId", src.getLong(srcRow, "curId"));
        result.setString(row, "sym", src.getString(srcRow, "sym"));
        result.setDouble(row, "rate", src.getDouble(srcRow, "rate"));
        result.setInteger(row, "c_d", src.getInteger(srcRow, "c_d"));

        // A dimension is copied only when its flag is ticked on the document; unticked dimensions
        // stay unset because rows were merged across them.
        if (mainData.getBoolean(1, "staff")) {
          result.setLong(row, "staffId", src.getLong(srcRow, "staffId"));
        }
        if (mainData.getBoolean(1, "cndept")) {
          result.setLong(row, "cnDeptId", src.getLong(srcRow, "cnDeptId"));
        }
        if (mainData.getBoolean(1, "virDept")) {
          result.setLong(row, "virDeptId", src.getLong(srcRow, "virDeptId"));
        }
        if (mainData.getBoolean(1, "pro")) {
          result.setLong(row, "proId", src.getLong(srcRow, "proId"));
        }
        if (mainData.getBoolean(1, "cus")) {
          result.setLong(row, "cusId", src.getLong(srcRow, "cusId"));
        }
        if (mainData.getBoolean(1, "ven")) {
          result.setLong(row, "venId", src.getLong(srcRow, "venId"));
        }

        for (int i = 1; i <= 30; i++) {
          if (mainData.getBoolean(1, "AI" + i)) {
            result.setLong(row, "AI" + i, src.getLong(srcRow, "AI" + i));
          }
        }

        // Each source row adds its amt to the result row, so two rows of 100 and 250 sharing a key
        // end as one row with amt 350.
        result.setDouble(row, "amt", result.getDouble(row, "amt") + src.getDouble(srcRow, "amt"));
      }

      @Override
      public boolean useUserGroup() {
        return true;
      }

      @Override
      public String getGroupbyStr() {
        // group時的指定條件, 只有符合條件的會被group
        // curId, rate, c_d 必須符合, 或其他指定

        String key = "" + src.getLong(srcRow, "curId") + "_" + src.getDouble(srcRow, "rate") + "_" + src.getInteger(srcRow, "c_d");
        if (mainData.getBoolean(1, "cus")) {
          key += "_" + src.getLong(srcRow, "cusId");
        }
        if (mainData.getBoolean(1, "ven")) {
          key += "_" + src.getLong(srcRow, "venId");
        }
        if (mainData.getBoolean(1, "pro")) {
          key += "_" + src.getLong(srcRow, "proId");
        }
        if (mainData.getBoolean(1, "staff")) {
          key += "_" + src.getLong(srcRow, "staffId");
        }
        if (mainData.getBoolean(1, "cndept")) {
          key += "_" + src.getLong(srcRow, "cnDeptId");
        }
        if (mainData.getBoolean(1, "virDept")) {
          key += "_" + src.getLong(srcRow, "virDeptId");
        }
        for (int i = 1; i <= 30; i++) {
          if (mainData.getBoolean(1, "AI" + i)) {
            key += "_" + src.getLong(srcRow, "AI" + i);
          }
        }
        return key;
      }
    };

    // Runs the grouping and then reorders the merged rows by curId, rate and c_d, so rows of the
    // same currency sit together.
    SqlTable groupData = select.action();
    // 排序
    MacSqlTableLib.changeOrder(groupData, new String[]{"curId", "rate", "c_d",}, true);

    return groupData;
  }

  @Override
  public Object getGenJLSql(long beId, long sTranId, String moduleName, String entityString) {
    // The returned SQL list stays empty when the entity string is empty or does not parse.
    List<CheckMsg> msgs = new ArrayList<>();
    List<String> sql = new ArrayList<>();
    SqlEntity reRateEntity = null;
    if (!StringLib.isEmpty(entityString)) {
      reRateEntity = JSON.parseObject(entityString, SqlEntity.class);
    }
    if (reRateEntity == null) {
      return sql;
    }
    SqlTable mainrerate = reRateEntity.getMainData();
    // Only the "reRate" module also gets a reversing voucher dated the next day.
    boolean needReverse = moduleName.equals("reRate");
    // Footer table names come from the module's mainFooter and accFooter parameters when the
    // module is registered; otherwise the re-rate defaults are used.
    Module module = CawGlobal.getModule(moduleName);
    String mainFooterName = "reratet";
    String accFooterName = "rerateacct";
    if (module != null) {
      mainFooterName = ConvertLib.toString(module.getParam().get("mainFooter"));
      accFooterName = ConvertLib.toString(module.getParam().get("accFooter"));
    }
    SqlTable reratet = reRateEntity.getData(mainFooterName);
    SqlTable rerateacct = reRateEntity.getData(accFooterName);


    Date tDate = (Date) mainrerate.getObject(1, "tDate");
    MacUtil.getDomCurId(beId);
    // accPlId and accLossId are the gain and loss accounts; each offset line picks one of them by
    // its debit/credit direction.
    long exAccId = mainrerate.getLong(1, "accPlId");
    long exLossAccId = mainrerate.getLong(1, "accLossId");
    String accDesc = mainrerate.getString(1, "accDesc");
    // Period ids come with disabled monthly or weekly periods set to 0, and generation stops with
    // an error when no enabled period exists for tDate.
    SqlTable mainAccPrd = getEnabledAccPrdTable(beId, tDate);
    if (!FinanceUtil.isEnablePeriodExists(beId, mainAccPrd)) {
      String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(beId, mainAccPrd));
      errorMsg = errorMsg.replace("%module%", "[" + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "]");
      CheckMsg invalidAccPrd = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
      invalidAccPrd.setInfo_desc(errorMsg);
      msgs.add(invalidAccPrd);
      return msgs;
    }
    long monthlyPeriodId = mainAccPrd.getLong(1, "monthlyPeriodId");
    long weeklyPeriodId = mainAccPrd.getLong(1, "weeklyPeriodId");


    // This list of grouping fields is handed to FinanceUtil.groupAccountBalData. virDeptId is
    // added unconditionally; staff, department, project, customer, vendor and AI fields are added
    // only when ticked.
    List<String> groupFieldList = new ArrayList<>();
    if (mainrerate.getBoolean(1, "staff")) {
      groupFieldList.add("staffId");
    }
    if (mainrerate.getBoolean(1, "cndept")) {
      groupFieldList.add("cnDeptId");
    }
    if (mainrerate.getBoolean(1, "pro")) {
      groupFieldList.add("proId");
    }
    if (mainrerate.getBoolean(1, "cus")) {
      groupFieldList.add("cusId");
    }
    if (mainrerate.getBoolean(1, "ven")) {
      groupFieldList.add("venId");
    }
    groupFieldList.add("virDeptId");

    for (int i = 1; i <= 30; i++) {
      if (mainrerate.getBoolean(1, "AI" + i)) {
        groupFieldList.add("AI" + i);
      }
    }

    // accResult holds one row per balance group with a non-zero revaluation difference; both the
    // main voucher and the reversing voucher are built from it.
    SqlTable accResult = new SqlTable();
    accResult.addField(new SqlTableField("accId", Long.class));
    accResult.addField(new SqlTableField("c_d", Integer.class));
    accResult.addField(new SqlTableField("curId", Long.class));
    accResult.addField(new SqlTableField("rate", Double.class));
    accResult.addField(new SqlTableField("amt", Double.class));
    accResult.addField(new SqlTableField("domamt", Double.class));
    accResult.addField(new SqlTableField("staffId", Long.class));
    accResult.addField(new SqlTableField("cnDeptId", Long.class));
    accResult.addField(new SqlTableField("proId", Long.class));
    accResult.addField(new SqlTableField("cusId", Long.class));
    accResult.addField(new SqlTableField("venId", Long.class));
    accResult.addField(new SqlTableField("virDeptId", Long.class));
    for (int i = 1; i <= 30; i++) {
      accResult.addField(new SqlTableField("AI" + i, Long.class));
    }

    // Indexes reratet by curId as a string, so each grouped balance finds its new rate by key
    // instead of scanning; seek gives a row number above 0 when found.
    TableStaticIndexAdapter reratetIndex = new TableStaticIndexAdapter(reratet) {
      @Override
      public String getIndexKey() {
        return src.getValueStr(srcRow, "curId");
      }
    };
    reratetIndex.action();

    if (rerateacct != null && rerateacct.size() > 0) {

      // Accounts without the revaluate flag are skipped before any balance is loaded.
      for (int i = 1; i <= rerateacct.size(); i++) {
        //check acc for revaluate flag
        if (!rerateacct.getBoolean(i, "revaluate")) {
          continue;
        }
        long accId = rerateacct.getLong(i, "accId");
        // The six-argument loadAccBal is called with a trailing true; a null first table skips the
        // account.
        List<SqlTable> myTables = accountBalEJB.loadAccBal(beId, accId, sTranId, moduleName, DateLib.dateToString(tDate), true);
        if (myTables != null) {
          SqlTable myResult = myTables.get(0);
          if (myResult == null) {
            continue;
          }
          //移除本位幣的記錄
          removeDomCurRecords(myResult, beId);
          //按group field 把资料累加
          SqlTable groupResult = FinanceUtil.groupAccountBalData(myResult, groupFieldList);


          int row = 0;
          for (int k = 1; k <= groupResult.size(); k++) {
            // 尋找reratet資料, 因為一張單據預計只會有一個curId原本或new的rate, 拿出來去comparison
            long curId = groupResult.getLong(k, "curId");
            int exchangeRateRowIndex = reratetIndex.seek(curId + "");
            double specRate = 0D;
            // When the currency has no row in reratet, specRate stays 0. Such a group then yields
            // a row with rate 0 and is reported by the rate check further down.
            if (exchangeRateRowIndex > 0) {
              specRate = reratet.getDouble(exchangeRateRowIndex, "rate");
            }
            // Amounts are signed by their directions. Example: amt 1000 with c_d 1, domamt 7100
            // with domcd 1 and specRate 7.3 give curAmt 1000, curDomAmt 7100 and specDomAmt 7300.
            int amtAccDir = groupResult.getInteger(k, "c_d");
            int domamtAccDir = groupResult.getInteger(k, "domcd");
            double curAmt = groupResult.getDouble(k, "amt") * amtAccDir;
            double curDomAmt = groupResult.getDouble(k, "domamt") * domamtAccDir;
            double specDomAmt = curAmt * specRate;
            double netDomAmt = 0D;
            // netDomAmt is the absolute gap between revalued and current domestic amounts; in the
            // example it is 200.
            if (specDomAmt > curDomAmt) {
              netDomAmt = specDomAmt - curDomAmt;
            } else {
              netDomAmt = curDomAmt - specDomAmt;
            }
            //同方向,并且转换方向的金额转数小于原来的金额
            if (amtAccDir * domamtAccDir == 1) {
              if (!(MathLib.abs(specDomAmt) >= MathLib.abs(curDomAmt))) {
                domamtAccDir = domamtAccDir * -1;
              }
            }
            else {
              domamtAccDir = amtAccDir;
            }
            // The gap is rounded to the book's amount decimals, and a group whose rounded gap is 0
            // adds no row.
            netDomAmt = MathLib.round(netDomAmt, MacUtil.getAmtDecimal(beId));
            //不为0时才进行重定单据生成
            if (netDomAmt != 0.d) {
              row = accResult.addRow();
              accResult.setLong(row, "accId", accId);
              accResult.setLong(row, "curId", curId);
              accResult.setDouble(row, "rate", specRate);
              // amt holds the signed, rounded foreign balance, while domamt holds the unsigned gap
              // whose side is carried by c_d.
              accResult.setDouble(row, "amt", MathLib.round(curAmt,  MacUtil.getAmtDecimal(beId)));
              accResult.setDouble(row, "domamt", netDomAmt);
              accResult.setInteger(row, "c_d", domamtAccDir);
              accResult.setLong(row, "staffId", groupResult.getLong(k, "staffId"));
              accResult.setLong(row, "cnDeptId", groupResult.getLong(k, "cnDeptId"));
              accResult.setLong(row, "virDeptId", groupResult.getLong(k, "virDeptId"));
              accResult.setLong(row, "proId", groupResult.getLong(k, "proId"));
              accResult.setLong(row, "cusId", groupResult.getLong(k, "cusId"));
              accResult.setLong(row, "venId", groupResult.getLong(k, "venId"));

              for (int j = 1; j <= 30; j++) {
                accResult.setLong(row, "AI" + j, groupResult.getLong(k, "AI" + j));
              }
            }
          }


        }
      }
    }

    //check rate greater than 0
    SqlTable chkRate = accResult.genEmptyTable();
    // Collects every row that has a currency but a rate of 0 or less. If any exist, nothing is
    // generated and a table message listing account, currency and amount is returned.
    for (int i = 1; i <= accResult.size(); i++) {
      if (accResult.getLong(i, "curId") > 0 && accResult.getValueNum(i, "rate") <= 0) {
        int rec = chkRate.addRow();
        SqlTableLib.copyRow(i, accResult, rec, chkRate);
      }
    }
    if (chkRate != null && chkRate.size() > 0) {
      List<BrowseItem> bsItems = new ArrayList<>();
      bsItems.add(new BrowseItem("accId", "cawLookup", "ce01_ac.accCode", "account"));
      bsItems.add(new BrowseItem("curId", "cawLookup", "ce01_core.cur", "dcur"));
      bsItems.add(new BrowseItem("amt", "cawNum", "ce01_ac.balance", "n_number14_2"));
      CheckMsg msg = MacUtil.getTableMsg(beId, false, "ce01_ac.reRateChkRateAccBal", chkRate, bsItems);
      msgs.add(msg);
      return msgs;
    }

    //check code has been used
    CheckMsg codeUsedMsg = checkCodeUsed(beId, mainrerate.getString(1, "code"), moduleName, mainrerate.getLong(1, "id"));
    if (codeUsedMsg != null) {
      msgs.add(codeUsedMsg);
      return msgs;
    }

    // Lines in t are deleted before headers in maint for the same beId, module and sTranId, so
    // rerunning replaces earlier output. These deletes are returned even when accResult is empty.
    sql.add("delete a from t as a where a.beId = " + beId + " and a.ce01Module = '" + escapeSql(moduleName) + "' and a.sTranId = " + sTranId + ";");
    sql.add("delete a from maint as a where a.beId = " + beId + " and a.ce01Module = '" + escapeSql(moduleName) + "' and a.sTranId = " + sTranId + ";");

    if (accResult != null && accResult.size() > 0) {

      // The header insert takes status, code, staff, department, batch and expiry from the
      // document. It sets reverse 0 and postStatus 'U', and sets rev and iRev to 1.
      StringBuilder sb = new StringBuilder();
      sb.append("insert into maint(");
      sb.append("beId,  sTranId, tDate, lastModifyUid, createUid, status, batchGen, isStock, reverse");
      sb.append(", code, docTypeId, ce01Module, staffId, virDeptId, postStatus, batchNo");
      sb.append(", expired, expiredDate, expiredUid, monthlyPeriodId, weeklyPeriodId, rev, iRev)");
      sb.append(" values ");
      sb.append("(" + beId);
      sb.append(", " + sTranId);
      sb.append(", '" + DateLib.dateToString(tDate) + "'");
      sb.append(", " + CawContext.getUser().getUid());
      sb.append(", " + CawContext.getUser().getUid());
      sb.append(", '" + escapeSql(mainrerate.getValueStr(1, "status")) + "' ");
      sb.append(", 0 ");
      sb.append(", 0 ");
      sb.append(", 0 ");
      sb.append(", '" + escapeSql(mainrerate.getString(1, "code")) + "'");
      sb.append(", " + mainrerate.getLong(1, "jlTypeId"));
      sb.append(", '" + escapeSql(moduleName) + "'");
      sb.append(", " + mainrerate.getLong(1, "staffId"));
      sb.append(", " + mainrerate.getLong(1, "virDeptId"));
      sb.append(", 'U'");
      sb.append(", '" + escapeSql(mainrerate.getValueStr(1, "batchNo")) + "'");
      sb.append(", " + (mainrerate.getBoolean(1, "expired") ? 1 : 0));
      sb.append(", '" + escapeSql(mainrerate.getValueStr(1, "expiredDate")) + "'");
      sb.append(", " + mainrerate.getLong(1, "expiredUid"));
      sb.append(", " + monthlyPeriodId);
      sb.append(", " + weeklyPeriodId);
      sb.append(", 1");
      sb.append(", 1");
      sb.append("); ");

      sql.add(sb.toString());
      // @TID captures the new header id through MySQL's last_insert_id and @rowno numbers the
      // lines. Both are session variables, so the list must run in order on one session.
      sql.add("set @TID = last_insert_id();");
      sql.add("set @rowno = 0;");


      // Each accResult row becomes one insert carrying two lines: the revalued account and its
      // gain or loss offset.
      for (int i = 1; i <= accResult.size(); i++) {

        //origin currency
        sb = new StringBuilder();
        sb.append("insert into t(");
        sb.append("hId, itemNo, beId, tDate, ce01Module, amt, domAmt, c_d, curId, rate, accId, ");
        sb.append("iRev,debtorType,creditorType, ");
        sb.append(" monthlyPeriodId,weeklyPeriodId,cusId,venId,proId,staffId,cnDeptId,virDeptId, ");
        sb.append(" AI1,AI2,AI3,AI4,AI5,AI6,AI7,AI8,AI9,AI10,AI11,AI12,AI13,AI14,AI15,AI16,AI17,AI18,AI19,AI20, ");
        sb.append(" AI21,AI22,AI23,AI24,AI25,AI26,AI27,AI28,AI29,AI30, sTranId, accDesc)");
        sb.append(" values ");
        sb.append("( @TID ");
        // itemNo comes from fn_lpad applied to @rowno, which is incremented inside the statement,
        // so numbering continues across all lines of this header.
        sb.append(", fn_lpad(6, (@rowno:=@rowno + 1), ' ') ");
        sb.append(", " + beId);
        sb.append(", '" + DateLib.dateToString(tDate) + "'");
        sb.append(", '" + escapeSql(moduleName) + "'");
        // amt and rate are written as 0 on both lines; only domAmt carries the value, as the
        // unsigned gap, with direction in c_d.
        sb.append(", 0 ");
        sb.append(", " + accResult.getValueStr(i, "domamt")); // domaAmt <--- groupData
        sb.append(", " + accResult.getValueStr(i, "c_d"));      // c_d
        sb.append(", " + accResult.getValueStr(i, "curId"));      // curId
        sb.append(", 0");
        sb.append(", " + accResult.getValueStr(i, "accId"));
        sb.append(", 0 ");
        sb.append(", 'cus' ");
        sb.append(", 'ven' ");
        sb.append(", " + monthlyPeriodId);
        sb.append(", " + weeklyPeriodId);
        sb.append(", " + accResult.getValueStr(i, "cusId"));
        sb.append(", " + accResult.getValueStr(i, "venId"));
        sb.append(", " + accResult.getValueStr(i, "proId"));
        sb.append(", " + accResult.getValueStr(i, "staffId"));
        sb.append(", " + accResult.getValueStr(i, "cnDeptId"));
        sb.append(", " + accResult.getValueStr(i, "virDeptId"));
        for (int j = 1; j <= 30; j++) {
          sb.append(", " + accResult.getValueStr(i, "AI" + j));
        }
        sb.append(", " + sTranId);
        sb.append(", '" + escapeSql(accDesc) + "'");
        sb.append(")");

        // reverse currency
        int reversetCD = accResult.getInteger(i, "c_d") * -1;
        sb.append(", ");
        sb.append("( @TID ");
        sb.append(", fn_lpad(6, (@rowno:=@rowno + 1), ' ') ");
        sb.append(", " + beId);
        sb.append(", '" + DateLib.dateToString(tDate) + "'");
        sb.append(", '" + escapeSql(moduleName) + "'");
        sb.append(", 0 ");
        sb.append(", " + accResult.getValueStr(i, "domamt")); // domaAmt <--- groupData
        sb.append(", " + reversetCD);      // reverse c_d
        sb.append(", " + accResult.getValueStr(i, "curId"));
        sb.append(", 0");
        sb.append(", " + (reversetCD == 1 ? exAccId : exLossAccId));
        sb.append(", 0 ");
        sb.append(", 'cus' ");
        sb.append(", 'ven' ");
        sb.append(", " + monthlyPeriodId);
        sb.append(", " + weeklyPeriodId);
        sb.append(", " + accResult.getValueStr(i, "cusId"));
        sb.append(", " + accResult.getValueStr(i, "venId"));
        sb.append(", " + accResult.getValueStr(i, "proId"));
        sb.append(", " + accResult.getValueStr(i, "staffId"));
        sb.append(", " + accResult.getValueStr(i, "cnDeptId"));
        sb.append(", " + accResult.getValueStr(i, "virDeptId"));
        for (int j = 1; j <= 30; j++) {
          sb.append(", " + accResult.getValueStr(i, "AI" + j));
        }
        sb.append(", " + sTranId);
        sb.append(", '" + escapeSql(accDesc) + "'");
        sb.append(")" + ";");

        if (!StringLib.isEmpty(sb.toString())) {
          sql.add(sb.toString());
        }

      }

    }

    if (needReverse) {

      // The reversing voucher is dated one day after tDate and needs its own enabled period,
      // checked the same way as the main date.
      Date reverseVoucherDate = DateLib.dateAdd(tDate, 1, DatePart.Day);
      SqlTable reverseVoucherAccPeriod = getEnabledAccPrdTable(beId, reverseVoucherDate);
      if (!FinanceUtil.isEnablePeriodExists(beId, reverseVoucherAccPeriod)) {
        String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(beId, reverseVoucherAccPeriod));
        errorMsg = errorMsg.replace("%module%", "[" + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "]");
        CheckMsg invalidAccPrd = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
        invalidAccPrd.setInfo_desc(errorMsg);
        msgs.add(invalidAccPrd);
        return msgs;
      }
      long reverseMonthlyAccPeriod = reverseVoucherAccPeriod.getLong(1, "monthlyPeriodId");
      long reverseWeeklyPeriodId = reverseVoucherAccPeriod.getLong(1, "weeklyPeriodId");
      // Under the "generate" rule the code comes from the void/unvoid bean; otherwise it is the
      // document code plus the configured suffix, for example "RR001" plus "-R" gives "RR001-R".
      VoidUnvoidLocal voidUnvoid = FinanceCheckerUtil.getVoidUnvoidEJB();
      String reverseCode = "";
      if (voidUnvoid != null) {
        String reverseCodeRule = FinanceUtil.getReverseCodeRule(beId);
        String reverseCodeSuffix = FinanceUtil.getReverseCodeSuffix(beId);
        if ("generate".equals(reverseCodeRule)) {
          reverseCode = voidUnvoid.getGenCode(beId, moduleName);
          if (StringLib.isEmpty(reverseCode)) {
            CheckMsg codeRuleNotSet = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.codeRuleNotSet"));
            codeRuleNotSet.setInfo_desc(CawGlobal.getMess("ce01_ac.codeRuleNotSet"));
            msgs.add(codeRuleNotSet);
            return msgs;
          }
        } else {
          // An empty suffix returns an HTML message whose %module% placeholder becomes a link
          // opening the finance settings for this beId and module.
          if (StringLib.isEmpty(reverseCodeSuffix)) {
            Map<String, Object> params = new HashMap<>();
            params.put("beId", beId);
            params.put("postingModuleName", moduleName);

            CheckMsg suffixIsEmpty = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.suffixIsEmpty").
                replace("%module%", "<a onclick=\"top.myApp.openFrame('financeFile'," + JSONObject.toJSONString(params).replace("\"", "'") + ")\">" + "[" + CawGlobal.getMess("ce01_ac.financeSetting") + "]</a>"));
            suffixIsEmpty.setInfo_desc(CawGlobal.getMess("ce01_ac.suffixIsEmpty").
                replace("%module%", "<a onclick=\"top.myApp.openFrame('financeFile'," + JSONObject.toJSONString(params).replace("\"", "'") + ")\">" + "[" + CawGlobal.getMess("ce01_ac.financeSetting") + "]</a>"));
            suffixIsEmpty.setHtmlMessage(true);
            msgs.add(suffixIsEmpty);
            return msgs;
          }
          reverseCode = mainrerate.getString(1, "code") + reverseCodeSuffix;
        }
        if (StringLib.isEmpty(reverseCode)) {
          CheckMsg failGenReverseError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.failGenReverseVoucher"));
          failGenReverseError.setInfo_desc(CawGlobal.getMess("ce01_ac.failGenReverseVoucher"));
          msgs.add(failGenReverseError);
          return msgs;
        }
      }

      // When no void/unvoid bean is available, reverseCode stays empty and is passed to the
      // duplicate check as it is.
      codeUsedMsg = checkCodeUsed(beId, reverseCode, moduleName, mainrerate.getLong(1, "id"));
      if (codeUsedMsg != null) {
        msgs.add(codeUsedMsg);
        return msgs;
      }

      // When the reverse-negative-amount setting is on, sign is -1. Reversing lines then keep the
      // original direction and carry negated amounts instead of flipping direction. For example,
      // c_d 1 and domamt 200 give c_d 1 with -200 rather than c_d -1 with 200.
      int sign = 1;
      boolean reverseNegAmt = FinanceUtil.getReverseNegAmt(beId);
      if (reverseNegAmt) {
        sign = -1;
      }
      if (accResult != null && accResult.size() > 0) {

        StringBuilder sb = new StringBuilder();
        sb.append("insert into maint(");
        sb.append("beId,  sTranId, tDate, lastModifyUid, createUid, status, batchGen, isStock, reverse");
        sb.append(", code, docTypeId, ce01Module, staffId, virDeptId, postStatus, batchNo");
        sb.append(", expired, expiredDate, expiredUid, monthlyPeriodId, weeklyPeriodId, rev, iRev)");
        sb.append(" values ");
        sb.append("(" + beId);
        sb.append(", " + sTranId);
        sb.append(", '" + DateLib.dateToString(reverseVoucherDate) + "'");
        sb.append(", " + CawContext.getUser().getUid());
        sb.append(", " + CawContext.getUser().getUid());
        // The reversing header uses the fixed status 'Y' and reverse 1, with the next-day date and
        // period, while the other document fields are copied as in the main header.
        sb.append(", 'Y' ");
        sb.append(", 0 ");
        sb.append(", 0 ");
        sb.append(", 1 ");
        sb.append(", '" + escapeSql(reverseCode) + "'");
        sb.append(", " + mainrerate.getLong(1, "jlTypeId"));
        sb.append(", '" + escapeSql(moduleName) + "'");
        sb.append(", " + mainrerate.getLong(1, "staffId"));
        sb.append(", " + mainrerate.getLong(1, "virDeptId"));
        sb.append(", 'U'");
        sb.append(", '" + escapeSql(mainrerate.getValueStr(1, "batchNo")) + "'");
        sb.append(", " + (mainrerate.getBoolean(1, "expired") ? 1 : 0));
        sb.append(", '" + escapeSql(mainrerate.getValueStr(1, "expiredDate")) + "'");
        sb.append(", " + mainrerate.getLong(1, "expiredUid"));
        sb.append(", " + reverseMonthlyAccPeriod);
        sb.append(", " + reverseWeeklyPeriodId);
        sb.append(", 1");
        sb.append(", 1");
        sb.append("); ");

        sql.add(sb.toString());
        sql.add("set @TID = last_insert_id();");
        sql.add("set @rowno = 0;");


        for (int i = 1; i <= accResult.size(); i++) {

          //origin currency
          sb = new StringBuilder();
          sb.append("insert into t(");
          sb.append("hId, reverse, itemNo, beId, tDate, ce01Module, amt, domAmt, c_d, curId, rate, accId, ");
          sb.append("iRev,debtorType,creditorType, ");
          sb.append(" monthlyPeriodId,weeklyPeriodId,cusId,venId,proId,staffId,cnDeptId,virDeptId, ");
          sb.append(" AI1,AI2,AI3,AI4,AI5,AI6,AI7,AI8,AI9,AI10,AI11,AI12,AI13,AI14,AI15,AI16,AI17,AI18,AI19,AI20, ");
          sb.append(" AI21,AI22,AI23,AI24,AI25,AI26,AI27,AI28,AI29,AI30, sTranId, accDesc)");
          sb.append(" values ");
          sb.append("( @TID ");
          // Both reversing lines are flagged reverse 1, and their amounts are rounded again after
          // the sign is applied.
          sb.append(", 1 ");
          sb.append(", fn_lpad(6, (@rowno:=@rowno + 1), ' ') ");
          sb.append(", " + beId);
          sb.append(", '" + DateLib.dateToString(reverseVoucherDate) + "'");
          sb.append(", '" + escapeSql(moduleName) + "'");
          sb.append(", 0 ");
          sb.append(", " + MathLib.round((accResult.getDouble(i, "domamt") * sign), MacUtil.getAmtDecimal(beId))); // domaAmt <--- groupData
          sb.append(", " + (accResult.getInteger(i, "c_d") * -1 * sign) + ""); // reverse c_d
          sb.append(", " + accResult.getValueStr(i, "curId"));
          sb.append(", 0");
          sb.append(", " + accResult.getValueStr(i, "accId"));
          sb.append(", 0 ");
          sb.append(", 'cus' ");
          sb.append(", 'ven' ");
          sb.append(", " + reverseMonthlyAccPeriod);
          sb.append(", " + reverseWeeklyPeriodId);
          sb.append(", " + accResult.getValueStr(i, "cusId"));
          sb.append(", " + accResult.getValueStr(i, "venId"));
          sb.append(", " + accResult.getValueStr(i, "proId"));
          sb.append(", " + accResult.getValueStr(i, "staffId"));
          sb.append(", " + accResult.getValueStr(i, "cnDeptId"));
          sb.append(", " + accResult.getValueStr(i, "virDeptId"));
          for (int j = 1; j <= 30; j++) {
            sb.append(", " + accResult.getValueStr(i, "AI" + j));
          }
          sb.append(", " + sTranId);
          sb.append(", '" + escapeSql(accDesc) + "'");
          sb.append(")");


          // reverse currency
          int reversetCD = accResult.getInteger(i, "c_d");
          sb.append(", ");
          sb.append("( @TID ");
          sb.append(", 1 ");
          sb.append(", fn_lpad(6, (@rowno:=@rowno + 1), ' ') ");
          sb.append(", " + beId);
          sb.append(", '" + DateLib.dateToString(reverseVoucherDate) + "'");
          sb.append(", '" + escapeSql(moduleName) + "'");
          sb.append(", 0 ");
          sb.append(", " + MathLib.round((accResult.getDouble(i, "domamt") * sign), MacUtil.getAmtDecimal(beId))); // domaAmt <--- groupData
          sb.append(", " + (reversetCD * sign));      // c_d
          sb.append(", " + accResult.getValueStr(i, "curId"));
          sb.append(", 0");
          sb.append(", " + (reversetCD == -1 ? exAccId : exLossAccId));
          sb.append(", 0 ");
          sb.append(", 'cus' ");
          sb.append(", 'ven' ");
          sb.append(", " + reverseMonthlyAccPeriod);
          sb.append(", " + reverseWeeklyPeriodId);
          sb.append(", " + accResult.getValueStr(i, "cusId"));
          sb.append(", " + accResult.getValueStr(i, "venId"));
          sb.append(", " + accResult.getValueStr(i, "proId"));
          sb.append(", " + accResult.getValueStr(i, "staffId"));
          sb.append(", " + accResult.getValueStr(i, "cnDeptId"));
          sb.append(", " + accResult.getValueStr(i, "virDeptId"));
          for (int j = 1; j <= 30; j++) {
            sb.append(", " + accResult.getValueStr(i, "AI" + j));
          }
          sb.append(", " + sTranId);
          sb.append(", '" + escapeSql(accDesc) + "'");
          sb.append(")" + ";");

          if (!StringLib.isEmpty(sb.toString())) {
            sql.add(sb.toString());
          }

        }

      }

    }

    // The list holds the two deletes, then the main header and lines, then any reversing header
    // and lines, in the order they must run.
    return sql;
  }

  // Deletes, in place, every row whose curId equals the book's domestic currency, and returns the
  // same table object.
  private SqlTable removeDomCurRecords(SqlTable table, long beId) {
    long domCurId = MacUtil.getDomCurId(beId);
    ITableDelete delete = new TableDeleteAdapter(table) {
      @Override
      public boolean condition() {
        return src.getLong(srcRow, "curId") == domCurId;
      }
    };
    delete.action();
    return table;
  }

  private SqlTable getEnabledAccPrdTable(long beId, Date tDate) {
    // The monthly and weekly ids are read before the check, so when no enabled period exists they
    // are written back unchanged.
    SqlTable mainAccPrd = MacUtil.getAccprdTable(beId, tDate);
    long monthlyPeriodId = mainAccPrd.getLong(1, "monthlyPeriodId");
    long weeklyPeriodId = mainAccPrd.getLong(1, "weeklyPeriodId");
    if (FinanceUtil.isEnablePeriodExists(beId, mainAccPrd)) {
      boolean monthlyEnable = true;
      boolean weeklyEnable = true;
      // The cached erp_accPrdSetting entry for the beId can switch either period kind off. Without
      // a cached entry both kinds count as enabled.
      if (CawCache.isCacheExist("erp_accPrdSetting") && CawCache.getObject("erp_accPrdSetting", beId) != null) {
        SqlTable accPrdSetting = (SqlTable) CawCache.getObject("erp_accPrdSetting", beId);
        monthlyEnable = accPrdSetting.getBoolean(1, "monthlyEnable");
        weeklyEnable = accPrdSetting.getBoolean(1, "weeklyEnable");
      }
      // A disabled kind has its period id set to 0; for example, monthlyEnable false turns
      // monthlyPeriodId into 0 on the returned table.
      if (!monthlyEnable) {
        monthlyPeriodId = 0;
      }
      if (!weeklyEnable) {
        weeklyPeriodId = 0;
      }
    }
    // The ids are written back into the table that MacUtil returned, and that same table is
    // returned to the caller.
    mainAccPrd.setValue(1, "monthlyPeriodId", monthlyPeriodId);
    mainAccPrd.setValue(1, "weeklyPeriodId", weeklyPeriodId);
    return mainAccPrd;
  }


  private CheckMsg checkCodeUsed(long beId, String code, String moduleType, long tranId) {
    // VoucherLib reports the module that already holds this code, passing tranId along; an empty
    // answer means the code is free and null is returned.
    String ce01Module = VoucherLib.checkCodeUsed(beId, code, moduleType, tranId);
    if (!StringLib.isEmpty(ce01Module)) {
      String retMessage = CawGlobal.getMess("ce01_ac.duplicatedAccCode");
      String dupModuleMess = "";
      Module dupModule = CawGlobal.getModule(ce01Module);
      if (dupModule != null) {
        dupModuleMess = dupModule.getMess();
      }
      // Only the first %moduleName% placeholder is replaced, by the message text of the module
      // owning the code; an unregistered module leaves an empty message key.
      retMessage = retMessage.replaceFirst("%moduleName%", CawGlobal.getMess(dupModuleMess));
      // The message is created with empty text, and the readable duplicate notice is carried only
      // in info_desc.
      CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
      msg.setInfo_desc(retMessage);
      return msg;
    }
    return null;
  }

  // 轉義SQL字串常量中的反斜線和單引號
  private static String escapeSql(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are doubled and single quotes doubled, so O'Neil\x becomes O''Neil\\x inside a
    // quoted SQL literal; a null value is returned as null.
    return value.replace("\\", "\\\\").replace("'", "''");
  }

}
