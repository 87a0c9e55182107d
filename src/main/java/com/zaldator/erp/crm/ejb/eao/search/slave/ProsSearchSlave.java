/*
 * Adds extra fields to approved-prospect lookups so their results also carry currency details, the
 * staff id and the staff's department id. The framework calls beforeDatalookup on this search
 * slave before the lookup runs, and the method writes straight into the shared StParameter.
 */
package com.zaldator.erp.crm.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.meta.search.StParameter;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_crm/ProsSearchSlave")
@Local(SearchSlave.class)
public class ProsSearchSlave extends SearchSlaveAdapter {
    public void beforeDatalookup(StParameter param) {
        // The match is exact and case-sensitive, and any other search type leaves the parameter
        // untouched.
        if (param.getStSearch().equals("approvedCrmProspect")) {
            param.addExtraField("approvedCrmProspect.curId.cur.id");
            param.addExtraField("approvedCrmProspect.curId.cur.code");
            param.addExtraField("approvedCrmProspect.curId.cur.curDesc");
            param.addExtraField("approvedCrmProspect.curId.cur.sym");
            param.addExtraField("approvedCrmProspect.staffId");
            param.addExtraField("approvedCrmProspect.staffId.staff.dept.dept.id");
        }
    }
}
