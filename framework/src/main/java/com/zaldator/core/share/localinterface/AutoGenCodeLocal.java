package com.zaldator.core.share.localinterface;

import com.zaldator.core.share.dto.gencode.GenCodeSetting;

public class AutoGenCodeLocal {

    public GenCodeSetting getGenCodeSetting(String arg0) {
        throw new UnsupportedOperationException();
    }
}
