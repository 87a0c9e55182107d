/*
 * Marks chosen availability source configurations as transactional sources, then copies that flag
 * onto stock rows. The run method builds one batch of SQL. Sixteen multi-table updates each set
 * isSourceTran to 1 on availsourceconf rows whose module and linked qtytype code match a fixed
 * pair. A final update copies isSourceTran from availsourceconf to comstock through qtySourceId.
 * The whole batch goes to CawDs.runUpdate in one call, and the order matters because comstock
 * takes its value only after the configuration rows are updated.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class TradingAvailConfSourcefix extends DataFixAdapter {

    /**
     * Sends every statement in a single call, so the data source must accept several statements
     * separated by semicolons in one string.
     */
    @Override
    public int run() {
        // Holds the count from the batch; a failed batch throws instead of returning a value, so a
        // failed run is not mistaken for a run that changed nothing.
        int count = 0;
        StringBuilder sb = new StringBuilder();
        // Each block joins availsourceconf to qtytype by qtyTypeId and matches one module plus one
        // qtytype code; rows outside these pairs keep their current isSourceTran, because nothing
        // here sets the flag back to 0.
        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'asi' and b.`code` = 'VSN'");
        // The trailing semicolon separates this statement from the next one appended to the same
        // builder.
        sb.append(" ;");

        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'po' and b.`code` = 'ETA_PO'");
        sb.append(" ;");

        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'oldso' and b.`code` = 'ETD_SO'");
        sb.append(" ;");

        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'aso' and b.`code` = 'CSN'");
        sb.append(" ;");

        // The module qc appears in several blocks, once per QC code, so one module can have more
        // than one source quantity type marked.
        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'qc' and b.`code` = 'QC_SO&CSN'");
        sb.append(" ;");

        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'qc' and b.`code` = 'QC_PO&VSN'");
        sb.append(" ;");

        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'consignCo' and b.`code` = 'ETD_CO'");
        sb.append(" ;");

        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'pos' and b.`code` = 'ETD_POS'");
        sb.append(" ;");

        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'prqPr' and b.`code` = 'PRCOM'");
        sb.append(" ;");

        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'pdcoreSjob' and b.`code` = 'RESV_SJB'");
        sb.append(" ;");

        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'pdcoreSjob' and b.`code` = 'ETA_SJB'");
        sb.append(" ;");

        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'pdcoreSsn' and b.`code` = 'SSN'");
        sb.append(" ;");

        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'qc' and b.`code` = 'QC_SJB&SSN'");
        sb.append(" ;");

        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'prodJob' and b.`code` = 'RESV_MJB'");
        sb.append(" ;");

        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'prodPdn' and b.`code` = 'PDN'");
        sb.append(" ;");

        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'prodMjob' and b.`code` = 'ETA_MJB'");
        sb.append(" ;");

        sb.append(" update availsourceconf a, qtytype b ");
        sb.append("  set isSourceTran = 1");
        sb.append(" where a.qtyTypeId = b.id and a.module = 'qc' and b.`code` = 'QC_PJB&PDN'");
        sb.append(" ;");

        // Must stay last so comstock picks up the flags set above; it copies the value as it is,
        // so a comstock row linked to a configuration whose flag is 0 gets 0. No semicolon follows
        // because it ends the batch.
        sb.append(" update comstock a, availsourceconf b");
        sb.append(" set a.isSourceTran = b.isSourceTran");
        sb.append(" where a.qtySourceId = b.id");
        try {
            count = CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            // Logs first and then rethrows unchecked, so the log keeps the cause and the caller of
            // run still sees the failure.
            CawLog.logException(e);
            throw new RuntimeException(e);
        }

        return count;
    }
}
