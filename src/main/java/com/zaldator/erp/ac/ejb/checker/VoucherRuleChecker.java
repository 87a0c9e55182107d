/*
 * Validates voucher generation rules before they are saved or deleted, and keeps a shared cache of
 * rules in step afterwards. A rule is a main row plus the accdfrule and accdfrulefieldmap detail
 * tables. The save checks refuse changes while vouchers already refer to the rule in the affected
 * dates, allow only one default rule per key and effective date, and allow at most one adjustment
 * row. They also reject accounts with a fixed currency, fill in module and direction values on
 * detail rows, and test source documents against module lock dates. After a save or delete, the
 * per-key set of rule ids, the per-id rule tables and the voucher source options are updated in
 * CawCache, and cluster events are fired. The default-rule check reads that cached set, so it only
 * sees rules the after-save step has already stored.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherLib;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.util.LockDateUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

/**
 * Has no fields; all shared state lives in CawCache and the database, keyed by
 * beId^v^module^v^ce01Module for rule sets and by rule id for rule tables.
 */
public class VoucherRuleChecker {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkData(final SeSaveParam param) {

    CheckMsg msg = null;
    final SqlEntity entity = param.getSqlEntity();
    final SqlTable mainData = entity.getMainData();

    final Date tDate = (Date) mainData.getValue(1, "tDate");
    Date expDate = (Date) mainData.getValue(1, "expDate");
    // An empty expiry date means the rule never expires (the maximum date, as the rule lookup
    // reads it); one earlier than the effective date is replaced by tDate. This reread keeps
    // expDate in step with the table.
    if (DateLib.isEmptyDate(expDate) || tDate.after(expDate)) {
      mainData.setValue(1, "expDate", DateLib.isEmptyDate(expDate) ? DateLib.getMaxDate() : tDate);
      expDate = (Date) mainData.getValue(1, "expDate");
    }
    final boolean genModel = mainData.getBoolean(1, "genModel");
    final Long id = mainData.getLong(1, "id");
    final String moduleName = mainData.getValueStr(1, "module");

    // A new rule has id 0 and no vouchers can refer to it yet, so all reference checks apply only
    // to rules that already exist.
    if (id != 0) {
      // Any posted voucher made from this rule blocks every change to it, whatever field was
      // edited.
      SqlTable moduleInfo = FinanceCheckerUtil.getVoucherEJB().getVoucherPostCount(id);
      if (moduleInfo != null && moduleInfo.size() > 0 &&
          moduleInfo.getValueNum(1, "postCount") > 0) {
        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.postedVoucherExists"));
        return msg;
      }
      // Compares the incoming values with the stored row, so each later check can tell what
      // actually changed.
      final SqlTable mainTable = VoucherLib.getVoucherRuleMainTable(id);
      final String orgModuleName = mainTable.getValueStr(1, "module");
      final Date orgTDate = (Date) mainTable.getValue(1, "tDate");
      final Date orgExpDate = (Date) mainTable.getValue(1, "expDate");
      final boolean orgGenModel = mainTable.getBoolean(1, "genModel");

      // Changing the posting module or genModel is refused as soon as getVoucherCount reports any
      // voucher for the rule. This is a wider test than the posted-only count above.
      if (!moduleName.equals(orgModuleName) || genModel != orgGenModel) {
        moduleInfo = FinanceCheckerUtil.getVoucherEJB().getVoucherCount(id);
        if (moduleInfo != null && moduleInfo.size() > 0 && moduleInfo.getValueNum(1, "postCount") > 0) {
          msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
          msg.setInfo_desc(CawGlobal.getMess("ce01_core.saveColumnReference"));
          return msg;
        }
      }

      // Moving the effective date later would leave earlier vouchers outside the rule. For
      // example, with a stored tDate of 1 Jan and a new one of 10 Jan, vouchers dated 1 to 9 Jan
      // are counted, and the earliest date found is put into the message.
      if (tDate.after(orgTDate)) {
        SqlTable chkTable = FinanceCheckerUtil.getVoucherEJB().getVoucherCount(id, orgTDate, DateLib.dateAdd(tDate, -1, "d"));
        if (chkTable != null && chkTable.size() > 0 && chkTable.getDouble(1, "postCount") > 0) {
          msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
          String minDate = DateLib.dateToString((Date) chkTable.getValue(1, "minDate"));
          msg.setInfo_desc(CawGlobal.getMess("ce01_core.effDateError").replace("%xxxx%", minDate));
          MsgLocator locator = new MsgLocator("mainaccdf", "tDate");
          msg.getLocators().add(locator);
          return msg;
        }
      }

      // This mirrors the effective-date check. With a stored expDate of 31 Dec and a new one of 20
      // Dec, vouchers dated 21 to 31 Dec are counted, and the latest date found is reported.
      if (expDate.before(orgExpDate)) {
        SqlTable chkTable = FinanceCheckerUtil.getVoucherEJB().getVoucherCount(id, DateLib.dateAdd(expDate, 1, "d"), orgExpDate);
        if (chkTable != null && chkTable.size() > 0 && chkTable.getDouble(1, "postCount") > 0) {
          msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
          String maxDate = DateLib.dateToString((Date) chkTable.getValue(1, "maxDate"));
          msg.setInfo_desc(CawGlobal.getMess("ce01_core.expDateError").replace("%xxxx%", maxDate));
          MsgLocator locator = new MsgLocator("mainaccdf", "expDate");
          msg.getLocators().add(locator);
          return msg;
        }
      }
    }
    // A default rule must be the only default for its key on the same effective date. A rule that
    // is not the default must carry a non-empty condition formula instead.
    if (mainData.getBoolean(1, "isDefault")) {
      final Long beId = mainData.getLong(1, "beId");

      // param.getModule() fills the ce01Module part of the cache key searched by
      // checkDefaultVoucher. The returned row supplies the code of the clashing rule.
      SqlTable chkTable = checkDefaultVoucher(id, beId, moduleName, param.getModule(), tDate);
      if (chkTable != null && chkTable.size() > 0) {
        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.defaultVoucherRuleExists").replace(
          "%code%", chkTable.getValueStr(1, "code")));
        MsgLocator locator = new MsgLocator("mainaccdf", "isDefault");
        msg.getLocators().add(locator);
        return msg;
      }
    } else {
      if (MacUtil.isEmptyFilter(mainData.getValueStr(1 , "condFormula"))) {
        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
        String moduleMess = "";
        // If the module is unknown, an empty name is put into the message.
        Module module = CawGlobal.getModule(moduleName);
        if (module != null) {
          moduleMess = CawGlobal.getMess(module.getMess());
        }
        String mess = CawGlobal.getMess("ce01_ac.defaultVoucherError").replaceAll("%module%", moduleMess);
        msg.setInfo_desc(mess);
        return msg;
      }
    }


    final SqlTable accdfrule = entity.getData("accdfrule");

    if (accdfrule != null && accdfrule.size() > 0) {
      // The message is built up front, with a locator on each row flagged isAdj, but it is only
      // returned when more than one row is flagged. So at most one adjustment row passes.
      msg = CheckMsgLib.createMsg(CawError.DUP_TABLE_FIELD, "accdfrule.isAdj is dup");
      int count = 0;
      int rec = 1;

      StringBuilder sb = new StringBuilder();
      String accIdList = "";
      sb.append(" select id, curId from chacc where id in (");

      for (rec = 1; rec <= accdfrule.size(); rec++) {
        if (accdfrule.getBoolean(rec, "isAdj")) {
          count++;
          MsgLocator locator = new MsgLocator("accdfrule", "isAdj");
          locator.setRow(rec);
          msg.getLocators().add(locator);
        }
        // Rows with no account (accId 0) are skipped. For example, account ids 5, 0 and 7 build
        // the list "5, 7".
        if (accdfrule.getLong(rec, "accId") != 0) {
          accIdList += (("".equals(accIdList)) ? "" : ", ") + accdfrule.getLong(rec, "accId");
        }
      }
      if (count > 1) {
        return msg;
      }
      count = 0;

      sb.append(accIdList);
      sb.append(" );");
      // The chacc query runs only when at least one row names an account.
      if (!accIdList.equals("")) {
        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.errorUseFixedCurAcc"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.errorUseFixedCurAcc"));

        SqlTable accList = CawDs.getSqlResult(sb.toString());

        // Every rule row is matched against every returned account. Each row whose account has a
        // non-zero curId gets a locator, and one such row is enough to fail the save.
        for (int m = 1; m <= accdfrule.size(); m++) {
          for (int n = 1; n <= accList.size(); n++) {

            if (accdfrule.getLong(m, "accId") != 0 &&
              accdfrule.getLong(m, "accId") == accList.getLong(n, "id") && accList.getLong(n, "curId") != 0) {
              count++;
              MsgLocator locator = new MsgLocator("accdfrule", "accId_display");
              locator.setRow(m);
              msg.getLocators().add(locator);
            }
          }
        }
        if (count > 0) {
          return msg;
        }
       }
      // Once the accdfrule checks pass, the message is cleared so the empty-table check decides
      // the result.
      msg = null;
    }
    if (msg == null) {
      // The result of the empty-table check on accdfrule becomes the method's result.
      msg = MacCheckerUtil.checkEmptyTable(param.getSqlEntity().getData("accdfrule"), "accdfrule");
    }

    return msg;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 99, actionBreaker = true)
  public CheckMsg resetValue(final SeSaveParam param) {
    CheckMsg msg = null;
    final SqlEntity entity = param.getSqlEntity();

    final SqlTable accdfrule = entity.getData("accdfrule");
    for (int rec = 1; rec <= accdfrule.size(); rec ++) {
      accdfrule.setValue(rec, "module", entity.getMainData().getValue(1, "module"));
      // A row needs either an account formula or accIdFromSource. Without either, three locators
      // point the user at each way of supplying an account.
      if (StringLib.isEmpty(accdfrule.getValueStr(rec, "accFormula")) && !accdfrule.getBoolean(rec, "accIdFromSource")) {
        if (msg == null) {
          msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");
        }
        MsgLocator locator = new MsgLocator("accdfrule", "accId_display");
        locator.setRow(rec);
        locator.setColMess("ce01_ac.accIdInput");
        msg.getLocators().add(locator);
        locator = new MsgLocator("accdfrule", "accField_display");
        locator.setRow(rec);
        locator.setColMess("ce01_ac.accIdMapping");
        msg.getLocators().add(locator);
        locator = new MsgLocator("accdfrule", "3pdField_display");
        locator.setRow(rec);
        locator.setColMess("ce01_ac.use3pdAccount");
        msg.getLocators().add(locator);
      }

      // Any direction other than 1 or -1 is reset to 1. For example, 0 or 2 becomes 1, while -1 is
      // kept.
      final int direction = ConvertLib.toInteger(accdfrule.getValue(rec, "directionFormula"));
      if ((direction != 1) && (direction != -1)) {
        accdfrule.setValue(rec, "directionFormula", 1);
      }
    }
    final SqlTable accdfrulefieldmap = entity.getData("accdfrulefieldmap");
    for (int rec = 1; rec <= accdfrulefieldmap.size(); rec ++) {
      accdfrulefieldmap.setValue(rec, "module", entity.getMainData().getValue(1, "module"));
    }

    return msg;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
  public CheckMsg checkDeleteRecord(final SeDeleteParam param) {
    CheckMsg msg = null;
    SqlTable moduleInfo = FinanceCheckerUtil.getVoucherEJB().getVoucherCount(Long.valueOf(param.getEntityId()));
    if (moduleInfo != null && moduleInfo.size() > 0 && moduleInfo.getValueNum(1, "postCount") > 0) {
      msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.deleteColumnReference"));
    }
    return msg;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE)
  public CheckMsg updateVoucherCacheAfterDelete(final SeDeleteParam param) {
    final SqlTable mainTable = VoucherLib.getVoucherRuleMainTable(Long.valueOf(param.getEntityId()));
    if (mainTable == null) {
      return null;
    }
    Long voucherId = mainTable.getLong(1, "id");
    Long beId = mainTable.getLong(1, "beId");
    String module = mainTable.getValueStr(1, "module");
    String ce01Module = mainTable.getValueStr(1, "ce01Module");

    // For example, beId 3, module M and ce01Module C give the key 3^v^M^v^C. The same format is
    // used in checkDefaultVoucher and the after-save step.
    String key = beId + "^v^" +  module + "^v^" + ce01Module;

    Set<Long> ruleSet = (Set<Long>) CawCache.getObject("ac_voucherGenerationRuleSet", key);
    if (ruleSet != null) {
      ruleSet.remove(voucherId);
      // The changed set is put back into the cache instead of relying on the mutated reference
      // alone.
      CawCache.putObject("ac_voucherGenerationRuleSet", key, ruleSet);
    }
    CawCache.getCache("ac_voucherGenerationRule").remove(voucherId);

    CawClusterLib.callClusterEvent("acVoucherGenerationDelete", key + "^v^" + voucherId);
    return null;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  public CheckMsg updateVoucherCacheAfterSave(final SeSaveParam param) {
    // Does nothing when the save did not pass, so the cache only ever holds rules that were saved.
    if (!param.isPass()) {
      return null;
    }
    SqlTable mainTable = param.getSqlEntity().getMainData();
    Long voucherId = mainTable.getLong(1, "id");
    Long beId = mainTable.getLong(1, "beId");
    String module = mainTable.getValueStr(1, "module");
    String ce01Module = mainTable.getValueStr(1, "ce01Module");

    //clear old cache if base posting module changed
    SqlTable mainTable_v = VoucherLib.getVoucherRuleMainTable(voucherId);
    if (mainTable_v != null && mainTable_v.size() == 1) {
      String module_v = mainTable_v.getValueStr(1, "module");
      if (!module_v.equals(module)) {
        String key = beId + "^v^" +  module_v + "^v^" + ce01Module;
        Set<Long> ruleSet = (Set<Long>) CawCache.getObject("ac_voucherGenerationRuleSet", key);
        if (ruleSet != null) {
          ruleSet.remove(voucherId);
          CawCache.putObject("ac_voucherGenerationRuleSet", key, ruleSet);
        }
        CawCache.getCache("ac_voucherGenerationRule").remove(voucherId);
        CawClusterLib.callClusterEvent("acVoucherGenerationDelete", key + "^v^" + voucherId);
      }
    }

    String key = beId + "^v^" +  module + "^v^" + ce01Module;

    Set<Long> ruleSet = (Set<Long>) CawCache.getObject("ac_voucherGenerationRuleSet", key);
    if (ruleSet == null) {
      ruleSet = new HashSet<>();
    }

    // Adding the id is idempotent, so saving the same rule again leaves the set unchanged.
    if (!ruleSet.contains(voucherId)) {
      ruleSet.add(voucherId);
    }

    // The cached rule is the incoming main table, accdfrule and accdfrulefieldmap, stored in that
    // order. Any list returned by the lookup is cleared before the three tables are added.
    List<SqlTable> accdf = VoucherLib.getVoucherRuleSetting(voucherId);

    if (accdf == null) {
      accdf = new ArrayList<>();
    }
    accdf.clear();

    accdf.add(param.getSqlEntity().getMainData());
    accdf.add(param.getSqlEntity().getData("accdfrule"));
    accdf.add(param.getSqlEntity().getData("accdfrulefieldmap"));

    CawCache.putObject("ac_voucherGenerationRuleSet", key, ruleSet);
    CawCache.putObject("ac_voucherGenerationRule", voucherId, accdf);

    // Rebuilds the ac_voucherSource option pattern from every distinct non-empty module in
    // mainaccdf, plus the fixed jl, reRate and reRateNon entries. This happens only when the query
    // returns at least one module.
    String sql = "select distinct module from mainaccdf where module <> '';";

    SqlTable postingModule = CawDs.getSqlResult(sql);
    if (postingModule != null && postingModule.size() > 0) {
      int rec = postingModule.addRow();
      postingModule.setValue(rec, "module", "jl");

      rec = postingModule.addRow();
      postingModule.setValue(rec, "module", "reRate");
      rec = postingModule.addRow();
      postingModule.setValue(rec, "module", "reRateNon");

      OptionsPattern pattern = new OptionsPattern();
      pattern.setCode("ac_voucherSource");
      pattern.setType("options");
      pattern.setValueClass("String");
      List<OptionItem> items = new ArrayList<>();
      // Only modules known to CawGlobal become options. The label is the module's message key, not
      // translated text.
      for (int i=1; i<=postingModule.size(); i++) {
        String mmodule = postingModule.getValueStr(i, "module");
        Module m = CawGlobal.getModule(mmodule);
        if (m != null) {
          OptionItem item = new OptionItem();
          item.setValue(mmodule);
          item.setLabel(m.getMess());
          items.add(item);
        }
      }
      pattern.setItems(items);
      CawCache.putObject("patternCache", pattern.getCode(), pattern);
    }
    // Tells other nodes that this rule id changed, after the local cache and pattern have been
    // updated.
    CawClusterLib.callClusterEvent("acVoucherGeneration", param.getSqlEntity().getMainData().getValueStr(1, "id"));
    return null;
  }

  /**
   * Returns the first other rule in the key's cached set that is a default with the same effective
   * date, or null if there is none. Rules missing from the cache set are not seen.
   */
  private SqlTable checkDefaultVoucher(Long id, Long beId, String module, String ce01Module, Date effDate) {
    String key = beId + "^v^" +  module + "^v^" + ce01Module;

    Set<Long> ruleSet = (Set<Long>) CawCache.getObject("ac_voucherGenerationRuleSet", key);
    if (ruleSet != null) {
      for (Long voucherId : ruleSet) {
        // Unboxing voucherId makes this a numeric comparison, so the rule being saved is skipped
        // rather than matched against itself.
        if (voucherId != id.longValue()) {
          SqlTable mainTable = VoucherLib.getVoucherRuleMainTable(voucherId);
          if (mainTable != null && mainTable.getBoolean(1, "isDefault") &&
              DateLib.isEqualsDate(effDate, (Date) mainTable.getValue(1, "tDate"))) {
            return mainTable;
          }
        }
      }
    }
    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkModuleFrozenDate(SeSaveParam param) {

    CheckMsg msg = null;
    final SqlEntity entity = param.getSqlEntity();
    final SqlTable mainData = entity.getMainData();

    long accdfId = mainData.getLong(1, "id");
    if (accdfId > 0 && param.getModule().equals("accDF")) {
      final String moduleName = mainData.getValueStr(1, "module");
      long beId = mainData.getLong(1, "beId");

      Module module = CawGlobal.getModule(moduleName);
      if( module != null) {
        JSONObject moduleSetting = (JSONObject)CawCache.getObject("erp_lockDate", moduleName);
        if (moduleSetting != null && moduleSetting.getBooleanValue("skipChk")) {
          return null;
        }

        Map<String, String> frozenTableFields = new HashMap<>();

        // Table and column pairs come from the business entity's frozen settings when these exist,
        // using the third table filtered to this module. Otherwise they come from the cached lock
        // setting entries whose keys contain ^v^. Because the map is keyed by table, a later
        // column for the same table replaces an earlier one.
        List<SqlTable> frozenSettings = MacUtil.getFrozenSetting(beId);
        if (frozenSettings != null && frozenSettings.size() > 0 && frozenSettings.get(0).size() > 0) {
          final SqlTable fieldsetting = frozenSettings.get(2);
          final SqlTable fields = fieldsetting.genEmptyTable();
          // Copies into fields only the rows of fieldsetting whose module equals the rule's
          // module. incRow is the source row being tested.
          final ITableAppend append = new TableAppendAuto(fields, fieldsetting) {
            @Override
            public boolean condition() {
              return fieldsetting.getValueStr(incRow, "module").equals(moduleName);
            }
          };
          append.action();
          // Iterating a SqlTable yields its row numbers.
          for (int i : fields) {
            String tableName = fields.getValueStr(i, "tableName");
            String columnName = fields.getValueStr(i, "columnName");
            frozenTableFields.put(tableName, columnName);
          }
        } else if (moduleSetting != null) {
          for (String field : moduleSetting.keySet()) {
            if (field.contains("^v^") && moduleSetting.get(field) instanceof JSONObject) {
              String tableName = ((JSONObject)moduleSetting.get(field)).getString("tableName");
              String columnName = ((JSONObject)moduleSetting.get(field)).getString("columnName");

              frozenTableFields.put(tableName, columnName);
            }
          }
        }

        for (String tableName : frozenTableFields.keySet()) {
          String columnName = frozenTableFields.get(tableName);

          boolean isMainTable = module.getMainTable().equals(tableName);
          // The lock table joins the module's main table on id when it is the main table itself,
          // and on hId otherwise. Documents qualify through maint rows made by this rule, or
          // through actempvoucher rows summed into such maint rows.
          String sql = "select a.id from " + module.getMainTable() + " a, " + tableName + " b where a.id > 0 and a.id = b." + (isMainTable? "id" : "hId");
          sql += " and ((a.ce01Module, a.id) in (select x.ce01Module, x.sTranId from maint x where x.accdfId = " + accdfId +
              " and x.id in (select y.hId from t y)) or (a.ce01Module, a.id) in (select x.ce01Module, x.sTranId from actempvoucher x, maint y where x.accdfId = " + accdfId + " and x.sumJLId = y.id and y.id in (select z.hId from t z)) )" +
              " order by b." + columnName + " limit 1; ";

          SqlTable table = CawDs.getSqlResult(sql);
          if (table != null && table.size() > 0) {
            long id = table.getLong(1, "id");
            SqlEntity moduleEntity = readEntity(moduleName, id);
            if (moduleEntity != null) {
              // Any lock-date failure is returned with its text replaced by a message saying the
              // rule's source documents are frozen.
              msg = LockDateUtil.checkEntity(moduleName, moduleEntity, null);
              if (msg != null) {
                msg.setInfo(CawGlobal.getMess("ce01_ac.accdfFrozenModuleInfo"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_ac.accdfFrozenModuleInfo"));
                return msg;
              }
            }
          }
        }
      }
    }

    return msg;
  }

  /**
   * Loads a full entity of the given module by id through the CurdAction EJB, which is looked up
   * by JNDI on every call. A lookup failure is printed and not rethrown.
   */
  public SqlEntity readEntity(String module, long id) {
    SeReadParam rParam = new SeReadParam(module);
    rParam.setEntityId(id);

    CawEntityCurdAction curdEJB = null;
    if (curdEJB == null) {
      try {
        curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
      } catch (NamingException e) {
        e.printStackTrace();
      }
    }
    EntityResult result = curdEJB.loadEntity(rParam);

    return result.getEntity();
  }
}
