/*
 * Before an entity is saved, keeps each project-related field and the AI code field mapped to it
 * in step, row by row. The fields are pjId, voId and the cost and price project ids, or for
 * project tables the type's id field. The main table is handled on its first row only, and only
 * when it is not one of the module's project tables. Every row of each project table listed by the
 * module's PjmModuleDto is then handled. The check always returns null, so it never stops the
 * save.
 */
package com.zaldator.erp.pjmac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.erp.pjm.share.PjmModuleDto;
import com.zaldator.erp.pjm.share.PjmTableDto;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjmac.share.PjmAcUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PjmAcTranChecker {

    /**
     * Runs before save as check 2; modules without a PjmModuleDto are left untouched.
     */
    @EntityCheck(checkOrder = 2, actionBreaker = true, type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg adjustData(SeSaveParam param) {

        CheckMsg msg = null;

        SqlEntity entity = param.getSqlEntity();
        String module = param.getModule();
        PjmModuleDto dto = PjmUtil.getPjModuleDto(module);
        if (dto != null) {
            CawCache.getElement(StSearchInfo.CACHE_KEY, "");
            List<PjmTableDto> tableDtos = dto.getTableNames();
            String mainTableName = entity.getMainTableName();
            // A module with no project tables is skipped entirely, including the main table.
            if (!SHOUtil.hasData(tableDtos)) return null;
            // A count of 0 means the main table is not among the module's project tables, so it
            // gets the single-row treatment below.
            long count = tableDtos.stream().filter(a-> a.getTableName().equals(mainTableName)).count();
            if (count <= 0){
                SqlTable main = entity.getMainData();
                boolean isCostPj = main.isFieldExist("costpjId");
                boolean isPricePj = main.isFieldExist("pricepjId");
                // The AI1 column is taken as the sign that the table carries AI code columns at
                // all.
                if (main.isFieldExist("AI1")){
                    // Absent cost or price fields become empty names here, so the list always has
                    // four entries.
                    Arrays.asList("pjId", isCostPj ? "costpjId": "", isPricePj ? "pricepjId": "", "voId").forEach(fieldName->{
                        String aiField = PjmAcUtil.getAiCodeFieldForPjm(fieldName);
                        // Fields with no mapped AI code field are skipped.
                        if (!StringLib.isEmpty(aiField)){
                            SqlTableUtil.copyRowByFields(1, new String[]{fieldName}, new String[]{aiField}, main);
                        }
                    });
                }
            }
            // Each project table is processed for every row, using its type's id field in place of
            // the cost or price field.
            if(tableDtos != null && tableDtos.size() > 0){
                for (PjmTableDto pjmTableDto : tableDtos) {
                    SqlTable table = entity.getData(pjmTableDto.getTableName());
                    // The table iterator yields row numbers as Integer objects.
                    for (Iterator iterator = table.iterator(); iterator.hasNext(); ){
                        Integer row = (Integer)iterator.next();
                        int rec = row.intValue();
                        if (table.isFieldExist("AI1")){
                            Arrays.asList("pjId", pjmTableDto.getType().getIdField(), "voId").forEach(fieldName->{
                                String aiField = PjmAcUtil.getAiCodeFieldForPjm(fieldName);
                                if (!StringLib.isEmpty(aiField)){
                                    SqlTableUtil.copyRowByFields(rec, new String[]{fieldName}, new String[]{aiField}, table);
                                }
                            });
                        }
                    }
                }
            }
        }

        return msg;
    }
}
