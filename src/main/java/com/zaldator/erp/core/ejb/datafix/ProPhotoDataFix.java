/*
 * Copies an image code from prophoto to its product row in pro when the product has none. Only
 * prophoto rows with expired = 0 are used. Errors are logged, and run always returns 0.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class ProPhotoDataFix  extends DataFixAdapter {

    @Override
    public int run() {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        sb.append(" update pro , prophoto");
        sb.append(" set pro.imgCode = prophoto.imgCode");
        // When a product has several unexpired photos, the statement sets no order, so it does not
        // define which imgCode is kept.
        sb.append(" where pro.id = prophoto.hId");
        sb.append(" and pro.imgCode = ''");
        sb.append(" and prophoto.`expired` = 0");
        try {
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e);
        }
        return count;
    }
}
