package com.zaldator.bean.view.module.i18n;

import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.web.ViewListener;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * The screen that sets which table columns keep a text per language: one row per column
 * (tableName, colName, colKey "table.column", enabled), and the keys of the enabled ones.
 */
@ManagedBean(name = "i18nFieldSetting")
@ViewScoped
public class I18nFieldSettingBean extends ViewBean implements ViewListener {

    private static final long serialVersionUID = 1L;

    private final SqlTable showTable = new SqlTable();
    private final List<String> enabledColumns = new ArrayList<>();

    public I18nFieldSettingBean() {
        showTable.addField(new SqlTableField("tableName", String.class));
        showTable.addField(new SqlTableField("colName", String.class));
        showTable.addField(new SqlTableField("colKey", String.class));
        showTable.addField(new SqlTableField("enabled", Boolean.class));
    }

    public SqlTable getShowTable() {
        return showTable;
    }

    public List getEnabledColumns() {
        return enabledColumns;
    }
}
