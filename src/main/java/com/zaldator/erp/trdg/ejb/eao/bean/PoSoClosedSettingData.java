/*
 * Reads closed-state data through get_poso_closed, optionally filtered by shipment type, updates
 * it through up_tran_closed, and hands transaction info handling to a shared helper.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.ejb.eao.bean.ClosedSettingDataUtil;

import java.util.List;

public class PoSoClosedSettingData {

    public List<SqlTable> loadData(Long uId, Long beId, String moduleName, String footerIds) {
        // Passes an empty shipment type, which reaches the procedure as an empty quoted string.
        return loadData(uId, beId, moduleName, footerIds, "");
    }

    public List<SqlTable> loadData(Long uId, Long beId, String moduleName, String footerIds, String shipmentType) {
        String sql = "CALL get_poso_closed("
                + uId + ", "
                + beId + ", '"
                + escapeSql(moduleName) + "', '"
                + escapeSql(footerIds) + "', '"
                + escapeSql(shipmentType) + "')";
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

    public String handleTranInfo(Long beId, String module, String tranInfoStr) {
        return ClosedSettingDataUtil.handleTranProInfo(beId, module, tranInfoStr);
    }

    /**
     * Doubles backslashes and then quotes so each value stays one quoted literal. A null value is
     * returned as is and ends up as the text null inside the quotes.
     */
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
