/*
 * Recomputes mainpack.tctn for each header as the number of distinct carton numbers covered by its
 * packt ranges. The valid ranges are read ordered by hId and walked while collecting carton
 * numbers. Each change of hId queues an update for the header just finished, and the last header
 * is queued after the loop. All updates go in one batch, and run returns the number of headers
 * updated, 0 when there are none, or -1 after logging a failure.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;

public class PackTtlCtnDataFix extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" select hId, sctn, ectn from packt where sctn > 0 and ectn >= sctn order by hId; ");
            final SqlTable packt = CawDs.getSqlResult(sb.toString());

            if (packt == null || packt.size() <= 0) {
                return count;
            }
            // Zero means no header has been seen yet, so the first row queues no update.
            long mainId = 0;
            final List<Integer> ctnList = new ArrayList<>();
            StringBuilder sb1 = new StringBuilder();
            for (int i=1; i <= packt.size(); i++) {
                int ectn = packt.getInteger(i, "ectn"), sctn = packt.getInteger(i, "sctn");
                // Rows must arrive grouped by hId, which the order by ensures; otherwise one
                // header would get several updates, each with a partial count.
                if (mainId != packt.getLong(i, "hId")) {
                    if (mainId > 0) {
                        count++;
                        sb1.append(" update mainpack set tctn = ").append(ctnList.size()).append(" where id = ").append(mainId).append(";");
                    }
                    ctnList.clear();
                    mainId = packt.getLong(i, "hId");
                }
                // Overlaps count once: ranges 1-3 and 2-5 give cartons 1 to 5, so tctn is 5, not
                // 7.
                for (int ctnNo = sctn; ctnNo <= ectn; ctnNo++) {
                    if (!ctnList.contains(ctnNo)) {
                        ctnList.add(ctnNo);
                    }
                }
            }
            // Queues the update for the last header, which no later change of hId triggers.
            if (mainId > 0) {
                count++;
                sb1.append(" update mainpack set tctn = ").append(ctnList.size()).append(" where id = ").append(mainId).append(";");
            }
            if (count <= 0) { return count; }

            CawDs.getSqlResult(sb1.toString());
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
        return count;
    }
}
