package com.zaldator.core.share.localinterface.general;

import com.zaldator.core.share.dto.VersionType;

/** The local view of the program's UpdateVersionSetting bean, looked up by JNDILocator. */
public interface UpdateVersionSettingLocal {

    VersionType getModuleSetting(long beId, String moduleName);
}
