package com.zaldator.core.ejb.bean.right;

import com.zaldator.core.share.dto.FieldRightDto;

import java.util.List;
import java.util.Set;

public class RightLib {

    public static List<FieldRightDto> getFieldRight(int arg0, Set<String> arg1, long arg2) {
        throw new UnsupportedOperationException();
    }
}
