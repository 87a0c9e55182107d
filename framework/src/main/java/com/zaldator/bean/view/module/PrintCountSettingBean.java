package com.zaldator.bean.view.module;

import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.web.ViewListener;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * The screen of the print count settings of a business entity: the settings being edited and
 * the ones last saved.
 */
@ManagedBean(name = "printCountSetting")
@ViewScoped
public class PrintCountSettingBean extends ViewBean implements ViewListener {

    private static final long serialVersionUID = 1L;

    private SqlTable table;
    private SqlTable lastTable;

    public long getBeId() {
        return getViewData() == null ? 0 : getViewData().getBeId();
    }

    public SqlTable getTable() {
        return table;
    }

    public void setTable(SqlTable table) {
        this.table = table;
    }

    public SqlTable getLastTable() {
        return lastTable;
    }

    public void setLastTable(SqlTable lastTable) {
        this.lastTable = lastTable;
    }
}
