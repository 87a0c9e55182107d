/*
 * Data fix whose run does nothing and always returns 0.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.share.handler.DataFixAdapter;

public class PjmDataFix10 extends DataFixAdapter {

    public int run() {
        return 0;

    }
}
