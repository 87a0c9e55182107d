package com.zaldator.bean.view.module.udflogic;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.udflogic.ValueChangeDto;

import java.util.List;

public class UdfLogicUtil {

    public static void runUdfUpdate(List<ValueChangeDto> arg0, ModuleController arg1) {
        throw new UnsupportedOperationException();
    }
}
