package com.zaldator.core.share.localinterface.general;

import com.zaldator.core.share.entity.SqlEntity;

/** The local view of the program's ApvSetting bean, looked up by JNDILocator. */
public interface ApvSettingLocal {

    SqlEntity getApvSetting(String moduleName);
}
