/*
 * Stateless local bean that checks whether a voucher code is in use through VoucherLib and runs
 * raw SQL text through CawDs, returning either one result table or a list of them.
 */
package com.zaldator.erp.pjmac.ejb.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherLib;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.pjmac.share.interfaces.local.PjmAcBaseLocal;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_pjmac/ProjectAcBaseEJB")
@Local(PjmAcBaseLocal.class)
public class PjmACBaseEJB implements PjmAcBaseLocal {

    /********************************** EJB **********************************/
    @EJB
    protected MacSearchLocal search;
    @EJB
    protected SqlTableCurdEAO stEAO;
    @EJB
    CawEntityCurdAction curdEJB;

    @Override
    public String checkCodeUsed(long beId, String code, String module, long tranId, String accType) {
        // The accType argument is always replaced with "accDFE" before the lookup, so the value a
        // caller passes has no effect on the result.
        accType = "accDFE";
        return VoucherLib.checkCodeUsed(beId, code, module, tranId, accType);
    }

    public SqlTable getSqlResult(String sql) {
        // Null or empty SQL returns null without touching the data source, so callers must handle
        // a null table.
        if (sql != null && !"".equals(sql)) {
            return CawDs.getResult(sql);
        }
        return null;
    }

    public List<SqlTable> getSqlResults(String sql) {
        if (sql != null && !"".equals(sql)) {
            return CawDs.getResults(sql);
        }
        return null;
    }
}
