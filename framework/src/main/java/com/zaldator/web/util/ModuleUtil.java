package com.zaldator.web.util;

import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.entity.SqlEntity;

public class ModuleUtil {

    public static GenCodeSetting getGenCodeSetting(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void updateEditTableRow(String arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static void removeTableBlankRow(SqlEntity arg0) {
        throw new UnsupportedOperationException();
    }

    public static void removeEditTableBlankRow() {
        throw new UnsupportedOperationException();
    }

    public static AccessControl getAccessControl(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isCodeSysAssign(String arg0, long arg1) {
        throw new UnsupportedOperationException();
    }
}
