package com.zaldator.core.ejb.bean.general.gencode;

import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

public class GenCodeLib {

    public static CheckMsg genCode(SqlEntity arg0, GenCodeSetting arg1) {
        throw new UnsupportedOperationException();
    }

    public static void saveReuse(long arg0, String arg1, Long arg2, String arg3, String arg4, boolean arg5, String arg6) {
        throw new UnsupportedOperationException();
    }
}
