package com.zaldator.bean.view.module;

import com.zaldator.bean.util.SqlTableDataUtil;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.web.ViewListener;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * The screen of the mobile app settings.
 */
@ManagedBean(name = "mobileAppSetting")
@ViewScoped
public class MobileAppSettingBean extends ViewBean implements ViewListener {

    private static final long serialVersionUID = 1L;

    /** Saves the rows of a setting table. */
    public void saveMobileSetting(SqlTable data, String tableName) {
        SqlTableDataUtil.save(tableName, data);
    }
}
