/*
 * Selects maint rows flagged reverse = 1 with ce01Module 'jl' whose non-zero sTranId matches no
 * maint id, skipping id 0. It then deletes each one as a 'jl' entity through SqlEntityEAOLocal and
 * counts the deletes that report success.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.logging.CawLog;

/**
 * Deletes reversing journal entries whose source transaction no longer exists.
 */
public class AcReverseJlDelFailDataFix extends DataFixAdapter {
    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" select id from maint where " +
                " reverse = 1 " +
                " and ce01Module = 'jl' " +
                " and sTranId not in ( select id from maint )" +
                " and sTranId != 0 and id != 0; ");

        int counter = 0;
        SqlTable readyToDeleteList = CawDs.getSqlResult(sb.toString());
        if (readyToDeleteList != null && readyToDeleteList.size() > 0) {
            //delete as sqlEntityEAO do
            SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
            // Without the EAO nothing is deleted, and 0 is returned after logging.
            if (curdEao == null) {
                CawLog.error("SqlEntityEAOLocal is null");
                return counter;
            }

            // SqlTable rows are read by a 1-based index, from 1 up to size().
            for (int row = 1; row <= readyToDeleteList.size(); row++) {
                long curId = readyToDeleteList.getLong(row, "id");

                // Each row gets a fresh SeDeleteParam carrying that row's id.
                SeDeleteParam deleteTargetJlParam = new SeDeleteParam("jl");
                deleteTargetJlParam.setMenuCode("jl");
                deleteTargetJlParam.setEntityId(curId);
                deleteTargetJlParam.setInsertMir(true);

                // A failed delete just leaves counter unchanged, so the result is the number of
                // successful deletes.
                if (curdEao.deleteEntity(deleteTargetJlParam)) {
                    counter++;
                }
            }
        }
        return counter;
    }
}
