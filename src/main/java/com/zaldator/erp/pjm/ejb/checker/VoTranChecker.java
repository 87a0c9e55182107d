/*
 * Before a vo record is saved, loads its stored version by id. If staffId changed, it queues an
 * update on that record's mainvochg rows that increments iRev and copies the new staffId. It
 * always returns null, so it never stops the save.
 */
package com.zaldator.erp.pjm.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeRunSqlDto;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.sho.ejb.checker.builder.SeRunSqlDtoBuilder;
import com.zaldator.erp.sho.share.StrUtil;

import java.util.List;

public class VoTranChecker {
    @EntityCheck(type = CheckType.SAVE,range = CheckRange.BEFORE,actionBreaker = true,checkOrder = 4)
    public CheckMsg resetStaffId(SeSaveParam param) {
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        long id = main.getLong(1, "id");
        SeReadParam readParam = new SeReadParam(param.getModule());
        readParam.setEntityId(main.getLong(1, "id"));
        // When no stored entity comes back, nothing is compared or queued.
        SqlEntity oldEntity = curdEao.loadEntity(readParam);
        if (oldEntity != null) {
            long staffId = main.getLong(1, "staffId");
            long oldStaffId = oldEntity.getMainData().getLong(1, "staffId");

            // 如果员工号码改变自动升revNo
            if (staffId != oldStaffId) {
                // Appended to the list from getSqlAfterDtos instead of being run here; the
                // record's own id is used as voId in the where clause.
                List<SeRunSqlDto> sqlafter = param.getSqlAfterDtos();
                SeRunSqlDtoBuilder.createScripts(sqlafter)
                        .add(StrUtil.genSqlStrObjects("update mainvochg set iRev = iRev + 1, staffId = ?  where voId = ?",
                                staffId, id))
                        .build();
            }
        }
        return null;
    }
}
