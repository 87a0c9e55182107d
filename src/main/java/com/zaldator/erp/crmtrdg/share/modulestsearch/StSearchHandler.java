/*
 * Extends two search definitions, multiqu and its footer table qufooter. Each gets the
 * MultiQuSearchSlave slave and an extra default condition that keeps only rows with a customer id,
 * or rows whose prospect is linked to an unexpired customer. For multiqu it also inserts prospect
 * code and description columns into the default format. initInfoData is called last in each
 * branch, after the slave, condition and columns are in place.
 */
package com.zaldator.erp.crmtrdg.share.modulestsearch;

import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatCol;
import com.zaldator.core.share.meta.search.Slave;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.modulestsearch.StSearchInitHandlerAdapter;
import com.zaldator.erp.crmtrdg.share.CrmTrdgStaticVar;

public class StSearchHandler extends StSearchInitHandlerAdapter {

    public void initStSearch(StSearchInfo stSearchInfo) {
        if("multiqu".equals(stSearchInfo.getName())){
            Slave slave = new Slave();
            slave.setSlaveEjb(CrmTrdgStaticVar.SearchSLAVE.multiquSearchSlave);
            stSearchInfo.getSlave().add(slave);
            String defCond=stSearchInfo.getDefCond();
            // The clause starts with "and", so it relies on defCond already holding a condition to
            // join onto.
            defCond+= " and (#multiqu#.cusId != 0 or exists (select 1 from prospectlinkcus, cus  where prospectlinkcus.hId =#multiqu#.prospectId" +
                    " and prospectlinkcus.cusId = cus.id  and cus.expired = 0))";
            stSearchInfo.setDefCond(defCond);
            Format format = stSearchInfo.getI18nSysFormats(-1);
            FormatCol formatCol = new FormatCol();
            formatCol.setColName("multiqu.prospectId.prospect.code");
            formatCol.setColMess("ce01_crm.prospectCode");
            formatCol.setWidth(100);
            // Inserting at index 6 and then 7 places prospect code just before the description;
            // the list needs at least six columns, or add throws IndexOutOfBoundsException.
            format.getCols().add(6,formatCol);
            FormatCol formatCol2 = new FormatCol();
            formatCol2.setColName("multiqu.prospectId.prospect.desc");
            formatCol2.setColMess("ce01_crm.prospect");
            formatCol2.setWidth(100);
            format.getCols().add(7,formatCol2);
            stSearchInfo.initInfoData();
        }else if("qufooter".equals(stSearchInfo.getName())) {
            Slave slave = new Slave();
            // Same slave name as the constant in CrmTrdgStaticVar, written here as a literal.
            slave.setSlaveEjb("ce01_crmtrdg/MultiQuSearchSlave");
            stSearchInfo.getSlave().add(slave);
            String defCond=stSearchInfo.getDefCond();
            // Same filter as for multiqu, reached through qufooter's hId reference to its multiqu
            // header row.
            defCond+= " and (#qufooter.hId.multiqu#.cusId != 0 or exists (select 1 from prospectlinkcus, cus  where prospectlinkcus.hId =#qufooter.hId.multiqu#.prospectId" +
                    " and prospectlinkcus.cusId = cus.id  and cus.expired = 0))";
            stSearchInfo.setDefCond(defCond);
            stSearchInfo.initInfoData();
        }
    }
}
