/*
 * Before a defect record is saved, blanks its others text unless defectClass is exactly "others";
 * the check never reports a failure.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;

public class DefectChecker {

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 230)
    public CheckMsg checkDataSave(SeSaveParam param) {
        SqlTable main = param.getSqlEntity().getMainData();
        // Comparing from the literal side means a null defectClass also counts as not others.
        if(!"others".equals(main.getValueStr(1, "defectClass"))){
            main.setValue(1, "others", "");
        }
        return null;
    }

}
