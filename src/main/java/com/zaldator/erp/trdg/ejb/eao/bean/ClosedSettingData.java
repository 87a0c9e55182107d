/*
 * Reads and updates the closed state of a module's transactions by calling stored procedures,
 * passing each text argument through escapeSql, and hands transaction info handling to a shared
 * helper.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.ejb.eao.bean.ClosedSettingDataUtil;

import java.util.List;

public class ClosedSettingData {

    public List<SqlTable> loadData(Long uId, Long beId, String moduleName, String footerIds) {
        String sql = "CALL get_tran_closed("
                + uId + ", "
                + beId + ", '"
                + escapeSql(moduleName) + "', '"
                + escapeSql(footerIds) + "')";
        return CawDs.getSqlResults(sql);
    }

    public List<SqlTable> updateData(Long uId, Long beId, String moduleName, Integer isclosing, String tranInfo) {
        String sql = "CALL up_tran_closed("
                + uId + ", "
                + beId + ", '"
                + escapeSql(moduleName) + "', "
                + isclosing + ",'"
                + escapeSql(tranInfo) + "')";

        return CawDs.getSqlResults(sql);
    }

    /**
     * Doubles backslashes first and then single quotes so the value stays one quoted literal; for
     * example, a'b becomes a''b. Null is returned as is, and the callers' concatenation turns it
     * into the text null inside the quotes.
     */
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public String handleTranInfo(Long beId, String module, String tranInfoStr) {
        return ClosedSettingDataUtil.handleTranProInfo(beId, module, tranInfoStr);
    }
}
