/*
 * Reports whether a journal multi-flow is in use by running one SQL count over the maint and t
 * rows linked, through jlmultiflowtrans transitions, to the given flow header.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.ac.share.interfaces.local.JlMultiFlowLocal;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_ac/JlMultiFlowEJB")
@Local(JlMultiFlowLocal.class)
public class JlMultiFlowEJB implements JlMultiFlowLocal {

    @Override
    public boolean chkFLowUsed(Long flowId) {
        // A flowId of 0 is treated as unused without querying.
        if (flowId == 0) {
            return false;
        }

        // the flow counts as used once any maint or t row refers to one of its transitions
        final StringBuilder sb=new StringBuilder();
        // Each branch stops at one row, so the sum counts at most one hit per table.
        sb.append("select sum(cnt) as cnt from (");
        sb.append(" (select 1 as cnt from maint a, jlmultiflowtrans b ");
        sb.append("  where a.multiFlowId = b.id and b.hId = "+flowId);
        sb.append("  limit 1) ");
        sb.append(" union all ");
        sb.append(" (select 1 as cnt from t a, jlmultiflowtrans b ");
        sb.append("  where a.multiFlowId = b.id and b.hId = "+flowId);
        sb.append("  limit 1) ");
        sb.append(") as a");
        SqlTable chkTable= CawDs.getSqlResult(sb.toString());
        // Any positive sum means at least one of the two tables refers to the flow.
        if(chkTable!=null&&chkTable.size()>=1&&chkTable.getDouble(1, "cnt")>0.0){
            return true;
        }
        return false;
    }
}
