/*
 * After an EBI builder record is read, this code switches its query set when the record has one
 * specific code. It looks up another query set by a fixed code and writes that set's id into
 * qSourceId.
 */
package com.zaldator.erp.consign.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

public class EbiBuilderChecker {

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.READ, checkOrder = 1)
  public CheckMsg changeQuerySet(SeReadParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable main = entity.getMainData();

    String code = main.getString(1, "code");

    if ("M18_EBI_PRO_TTL_REP".equals(code)) {
        String sql = "select id from queryset where code = 'M18_QS_PRO_TTL_SARE2';";
        SqlTable result = CawDs.getResult(sql);

        // qSourceId is set only when exactly one query set matches. If no set or more than one set
        // matches, the record is left as it was read.
        if (result != null && result.size() == 1) {
          long id = result.getLong(1, "id");
          main.setLong(1, "qSourceId", id);
        }
    }
    return null;
  }

}
