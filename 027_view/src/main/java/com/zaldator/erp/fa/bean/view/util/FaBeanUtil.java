package com.zaldator.erp.fa.bean.view.util;

import com.zaldator.core.share.data.SqlTable;

public class FaBeanUtil {

    public static void chkFixedAssetLockDate(long arg0, String arg1, SqlTable arg2, Object arg3) {
        throw new UnsupportedOperationException();
    }
}
