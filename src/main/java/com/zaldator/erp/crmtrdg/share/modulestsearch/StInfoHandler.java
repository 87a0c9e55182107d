/*
 * When search metadata is initialised for the multiqu table, adds a relation from its prospectId
 * column to the prospect table's id, so searches can reach prospect fields. The logging call runs
 * for every table passed in, not only multiqu.
 */
package com.zaldator.erp.crmtrdg.share.modulestsearch;

import com.zaldator.core.share.meta.search.Relation;
import com.zaldator.core.share.meta.search.StInfo;
import com.zaldator.core.share.modulestsearch.StInfoHandlerAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.List;

public class StInfoHandler extends StInfoHandlerAdapter {

    @Override
    public void initStInfo(StInfo stInfo) {
        if(MacUtil.isIn(stInfo.getName(), "multiqu")){
            List<Relation> list =  stInfo.getRelations();
            Relation relation = new Relation();
            relation.setCol("prospectId");
            relation.setTarSt("prospect");
            relation.setTarCol("id");
            list.add(relation);
        }
        CawLog.info(stInfo.getName());
    }
}
