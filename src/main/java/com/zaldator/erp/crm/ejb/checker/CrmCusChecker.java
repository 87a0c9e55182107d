/*
 * After each save it covers, this check runs at order 300 and calls the stored procedure
 * up_cus_prospect_link with 'cus' and the id of the main row.
 */
package com.zaldator.erp.crm.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;

public class CrmCusChecker {
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 300)
    public void upLinkProspect(SeSaveParam param) {
        final SqlEntity entity = param.getSqlEntity();
        final SqlTable cus = entity.getMainData();
        // The id is read after the save, so a newly inserted record already carries its id here.
        final String sql = "call up_cus_prospect_link('cus', " + cus.getLong(1, "id") + ")";
        CawDs.getSqlResult(sql);
    }
}
