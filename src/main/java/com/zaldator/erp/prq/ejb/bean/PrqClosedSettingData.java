/*
 * Builds stored-procedure calls that read and update the closed state of purchase-requisition
 * records for a user and entity, escaping each string argument before it goes into the SQL text;
 * transaction info is prepared by a shared utility.
 */
package com.zaldator.erp.prq.ejb.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.ejb.eao.bean.ClosedSettingDataUtil;

import java.util.List;

public class PrqClosedSettingData {

    public List<SqlTable> loadData(Long uId, Long beId, String moduleName, String footerIds) {
        String sql = "CALL get_prq_closed(" + uId + ", " + beId + ", '" + quoteValue(moduleName) + "', '" + quoteValue(footerIds) + "')";
        return CawDs.getSqlResults(sql);
    }

    public List<SqlTable> updateData(Long uId, Long beId, String moduleName, Integer isclosing, String tranInfo) {
        String sql = "CALL up_prq_closed(" + uId + ", " + beId + ", '" + quoteValue(moduleName) + "', " + isclosing + ",'" + quoteValue(tranInfo) + "')";
        return CawDs.getSqlResults(sql);
    }

    public String handleTranInfo(Long beId, String module, String datas) {
        return ClosedSettingDataUtil.handleTranProInfo(beId, module, datas);
    }

    /**
     * Backslashes are doubled first and single quotes second, so a'b becomes a''b and stays inside
     * its quoted literal; null is returned as null.
     */
    private static String quoteValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
