/*
 * Copies sampleSize1 into sampleSize in the normalqc, tightqc and reduceqc plans. It also resets
 * every reject quantity there, and in the qcdt lines, to one above the matching accept or pass
 * quantity. The statements go to the database in a single runUpdate call.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class QcPlanFix extends DataFixAdapter {

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();

            sb.append(" update normalqc set sampleSize = sampleSize1");
            // Appends 26 assignments. For i = 3 this adds ", rejectedQty3 = acceptedQty3 + 1", so
            // an accept number of 2 gives a reject number of 3.
            for(int i = 1; i <= 26; i++) {
                sb.append(", rejectedQty" + i + " = acceptedQty" + i + " + 1");
            }
            sb.append(";");

            sb.append(" update tightqc set sampleSize = sampleSize1");
            for(int i = 1; i <= 26; i++) {
                sb.append(", rejectedQty" + i + " = acceptedQty" + i + " + 1");
            }
            sb.append(";");

            sb.append(" update reduceqc set sampleSize = sampleSize1");
            for(int i = 1; i <= 26; i++) {
                sb.append(", rejectedQty" + i + " = acceptedQty" + i + " + 1");
            }
            sb.append(";");

            sb.append(" update qcdt set rejectedQty = passQty + 1;");
            // runUpdate returns nothing here, so this count is never read and run returns
            // 0 on success.
            sb.append(" select row_count() as ctn; ");

            CawDs.runUpdate(sb.toString());

        } catch(Exception e) {
            CawLog.error(e);
            // Unlike the neighbouring fixes, a failure is rethrown, so the caller sees the error
            // instead of a count.
            throw new RuntimeException(e);
        }

        return count;
    }
}
