/*
 * Supplies the SG GST hooks for voucher generation. get3pdAccount defers to the interface default.
 * Every other hook returns null except the eight-argument afterGenerateVoucher, which can return
 * an SQL update that copies the source document's iafTrxDesc onto the voucher's main table. The
 * caller receives that SQL as a string, so this class runs no statements itself.
 */
package com.zaldator.erp.sggst.ejb.checker.voucher;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherLib;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;
import java.util.Map;

public class SgGstVoucherGenImpl implements GenerateVoucher {

    @Override
    public long get3pdAccount(long beId, SqlTable ruleTable, int ruleIndex, SqlTable dataTable, int dataIndex, SqlEntity dataEntity) {
        return GenerateVoucher.super.get3pdAccount(beId, ruleTable, ruleIndex, dataTable, dataIndex, dataEntity);
    }

    public String beforeGenerateVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock) {
        return null;
    }

    public String beforeGenT(long beId, String moduleName, SqlEntity entity, boolean isStock) {
        return null;
    }

    public String afterGenerateVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock, Long voucherId, boolean genModel, boolean removeOld) {
        return null;
    }

    /**
     * Returns null when accDFModule is "accDFS" or when moduleName is not a registered module;
     * otherwise any SQL built here is returned for the caller to run.
     */
    public String afterGenerateVoucher(long beId, String moduleName, SqlEntity entity, String accDFModule, Long voucherId, boolean genModel, boolean removeOld, Map<String, Object> otherParam) {
        Module module = CawGlobal.getModule(moduleName);
        if (MacUtil.isIn(accDFModule, "accDFS", "accDFS") || module == null) return null;
        StringBuilder sb = new StringBuilder();
        SqlTable mainData = entity.getMainData();
        // The target table depends on genModel and accDFModule, so model vouchers and regular
        // vouchers are updated in their own tables.
        String mainName = VoucherLib.getMainTableName(genModel, accDFModule);
        VoucherLib.getAccTable(genModel, accDFModule);
        // Only these source modules get the description copied; for any other module the builder
        // stays empty and the method returns null.
        if (MacUtil.isIn(moduleName, "siso", "pi", "arTran", "apTran", "recReg", "payReg", "arIni", "apIni", "drIni" , "dpIni")) {
            sb.append(" update " + mainName + " a");
            // The value is read from row 1 of the entity's main data and passed through
            // StringLib.replaceSqlStr, because it is concatenated into a single-quoted SQL
            // literal.
            sb.append(" set a.iafTrxDesc = '" + StringLib.replaceSqlStr(mainData.getString(1, "iafTrxDesc")) + "'");
            // @ID is kept as a literal token in the returned text and is not resolved in this
            // method.
            sb.append(" where a.id = @ID");
            sb.append(";");
        }

        // An empty builder means nothing applied, so null is returned rather than an empty string.
        if (sb.length() > 0) return sb.toString();
        return null;
    }

    public String afterGenerateInstanceVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock) {
        return null;
    }

    public String afterGenerateModuleVoucher(long beId, String moduleName, List<Long> ids, boolean isStock) {
        return null;
    }

    public String afterGenerateTranVoucher(long beId, String moduleName, long ids, boolean isStock) {
        return null;
    }

    public String afterBatchRevertVoucher(long beId, long jlId) {
        return null;
    }
}
