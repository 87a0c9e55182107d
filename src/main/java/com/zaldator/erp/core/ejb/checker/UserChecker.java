/*
 * After a user record is saved, puts its useroption sub-table into CawCache under the
 * "erp_userOption" area, keyed by the user id, then raises the COREUSEROPTION cluster event with
 * that id as text; it returns null and so never blocks the save.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;

public class UserChecker {

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  public CheckMsg updateUserOptionCache(SeSaveParam param) {
    long userId = param.getSqlEntity().getMainData().getLong(1, "id");

    SqlTable useroption = param.getSqlEntity().getData("useroption");
    CawCache.putObject("erp_userOption", userId, useroption);
    // Raised only after the cache write, so the event always follows the updated entry.
    CawClusterLib.callClusterEvent(ErpClusterEvent.COREUSEROPTION, ConvertLib.toString(userId));

    return null;
  }
}
