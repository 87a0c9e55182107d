package com.zaldator.core.share.localinterface;

import com.zaldator.core.share.dto.gencode.GenCodeSetting;

/** The local view of the program's AutoGenCode bean, looked up by JNDILocator. */
public interface AutoGenCodeLocal {

    GenCodeSetting getGenCodeSetting(String moduleName);
}
