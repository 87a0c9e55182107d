/*
 * Prepares and validates a bank rule before a save. The header row gets a generated code and must
 * be the only rule for its bank and account pair. The footer table acbankrulet maps source fields
 * to target fields. The footer checks compare the two field types through BankRuleUtil and forbid
 * mapping a field twice within one group. Each footer check collects a locator per offending cell
 * and returns its message only when it holds any.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.BankRuleUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.message.CoreError;

import java.util.HashSet;
import java.util.Set;

public class BankRuleChecker {

  /**
   * This is not an action breaker and always returns null. On every save it overwrites the
   * header's code with the value generated from the header row, so any code already present is
   * replaced.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg genCode(SeSaveParam param) {
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable bankrule = entity.getMainData();
    bankrule.setValue(1, "code", genCode(bankrule));
    return msg;
  }

  /**
   * Public overload that delegates code generation to FinanceUtil. The save check above reuses it.
   */
  public String genCode(SqlTable bankrule) {
    return FinanceUtil.genBankRuleCode(bankrule);
  }

  /** Rejects a rule when another rule already exists for the same bank and account. */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
  public CheckMsg checkUnique(SeSaveParam param) {
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable bankrule = entity.getMainData();
    long id = bankrule.getLong(1, "id");
    long bankId = bankrule.getLong(1, "bankId");
    long accId = bankrule.getLong(1, "accId");

    // Excluding the record's own id keeps an existing rule from matching itself when it is saved
    // again. Any returned row means a second rule exists for the same bank and account.
    SqlTable sqlTable =
        CawDs.getResult(
            "select 1 from acbankrule where bankId = "
                + bankId
                + " and accId = "
                + accId
                + " and id <> "
                + id
                + "");
    if (sqlTable != null && sqlTable.size() > 0) {
      msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
      msg.setInfo_desc(CawGlobal.getMess("ce01_ac.sameBankAcc"));
      return msg;
    }
    return msg;
  }

  /**
   * Its checkOrder of 50 is below the 60 of the duplicate-mapping check.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 50, actionBreaker = true)
  public CheckMsg checkFieldTypeMatch(SeSaveParam param) {
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable bankrulet = entity.getData("acbankrulet");
    msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
    msg.setInfo_desc(CawGlobal.getMess("ce01_ac.fieldTypeNotMatch"));
    for (int i : bankrulet) {
      String srcField = bankrulet.getValueStr(i, "srcField");
      String tarField = bankrulet.getValueStr(i, "tarField");
      // Rows where either field is blank are skipped, so a half-filled mapping is not
      // type-checked. On a mismatch, both cells of the row receive a locator.
      if (!srcField.isEmpty() && !tarField.isEmpty()) {
        if (!BankRuleUtil.isSameFieldType(srcField, tarField)) {
          MsgLocator locator;

          locator = new MsgLocator();
          locator.setTableName("acbankrulet");
          locator.setColName("srcField");
          locator.setRow(i);
          msg.getLocators().add(locator);

          locator = new MsgLocator();
          locator.setTableName("acbankrulet");
          locator.setColName("tarField");
          locator.setRow(i);
          msg.getLocators().add(locator);
        }
      }
    }

    if (msg.getLocators().size() > 0) {
      return msg;
    }
    return null;
  }

  /** Each source and target field may be mapped only once per group among enabled rows. */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 60, actionBreaker = true)
  public CheckMsg checkDupFooter(SeSaveParam param) {
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable bankrulet = entity.getData("acbankrulet");
    msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
    msg.setInfo_desc(CawGlobal.getMess("ce01_ac.oneFieldMapOnly"));
    Set<String> srcFieldSet = new HashSet<>();
    Set<String> tarFieldSet = new HashSet<>();
    for (int i : bankrulet) {
      // Disabled rows are neither checked nor added to the sets, so they never collide with
      // enabled rows.
      if (bankrulet.getBoolean(i, "disabled")) {
        continue;
      }
      // Keys join the group and the field. For example, group 2 with source amt gives 2^v^amt, so
      // the same field may appear once in each group.
      int group = bankrulet.getInteger(i, "group");
      String srcField = group + "^v^" + bankrulet.getValueStr(i, "srcField");
      String tarField = group + "^v^" + bankrulet.getValueStr(i, "tarField");
      // A blank field is never reported, because the emptiness test comes first, but its key is
      // still stored. For a filled field, the first occurrence is stored and only the second and
      // later ones get a locator.
      if (!bankrulet.getValueStr(i, "srcField").isEmpty() && srcFieldSet.contains(srcField)) {
        msg.getLocators().add(new MsgLocator("acbankrulet", "srcField", i));
      } else {
        srcFieldSet.add(srcField);
      }
      if (!bankrulet.getValueStr(i, "tarField").isEmpty() && tarFieldSet.contains(tarField)) {
        msg.getLocators().add(new MsgLocator("acbankrulet", "tarField", i));
      } else {
        tarFieldSet.add(tarField);
      }
    }
    if (msg.getLocators().size() > 0) {
      return msg;
    }
    return null;
  }
}
