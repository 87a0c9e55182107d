/*
 * Serializable holder for a table name, title, dialog width and height, table height, five boolean
 * flags, an SqlTable and a list of BrowseItem. It has no logic: each setter stores its argument as
 * given and each getter returns it, so a reader sees either the last value set or the field's
 * default.
 */
package com.zaldator.erp.core.share.entity;

import com.zaldator.core.share.data.SqlTable;

import java.io.Serializable;
import java.util.List;

public class BrowserData implements Serializable {

    /**
     * Fixed stream id; changing it makes Java serialization reject instances written with the old
     * value.
     */
    private static final long serialVersionUID = -4480933674061304619L;

    /**
     * Default used when setTableName is never called.
     */
    private String tableName = "browseTable";

    private String title = "";

    /**
     * Width and height default to 500 by 350; no setter checks range, so zero or negative values
     * are kept as given.
     */
    private int dialogWidth = 500;

    private int dialogHeight = 350;

    private boolean showDefAction = false;

    private boolean addRowWhenChanged = false;

    private boolean supportFormat = false;

    /**
     * The only flag whose default is true.
     */
    private boolean showYScrollBar = true;

    private boolean needDefRow = false;

    private int tableHeight = 200;

    /**
     * Null until setBrowseData is called, and getBrowseData returns that null.
     */
    private SqlTable browseData;

    private List<BrowseItem> browseItems;

    public List<BrowseItem> getBrowseItems() {
        return browseItems;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getBrowseItems.
     */
    public void setBrowseItems(List<BrowseItem> browseItems) {
        this.browseItems = browseItems;
    }

    public SqlTable getBrowseData() {
        return browseData;
    }

    public void setBrowseData(SqlTable browseData) {
        this.browseData = browseData;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDialogWidth() {
        return dialogWidth;
    }

    public void setDialogWidth(int dialogWidth) {
        this.dialogWidth = dialogWidth;
    }

    public int getDialogHeight() {
        return dialogHeight;
    }

    public void setDialogHeight(int dialogHeight) {
        this.dialogHeight = dialogHeight;
    }

    public boolean isShowDefAction() {
        return showDefAction;
    }

    public void setShowDefAction(boolean showDefAction) {
        this.showDefAction = showDefAction;
    }

    public boolean isAddRowWhenChanged() {
        return addRowWhenChanged;
    }

    public void setAddRowWhenChanged(boolean addRowWhenChanged) {
        this.addRowWhenChanged = addRowWhenChanged;
    }

    public boolean isSupportFormat() {
        return supportFormat;
    }

    public void setSupportFormat(boolean supportFormat) {
        this.supportFormat = supportFormat;
    }

    public boolean isShowYScrollBar() {
        return showYScrollBar;
    }

    public void setShowYScrollBar(boolean showYScrollBar) {
        this.showYScrollBar = showYScrollBar;
    }

    public boolean isNeedDefRow() {
        return needDefRow;
    }

    public void setNeedDefRow(boolean needDefRow) {
        this.needDefRow = needDefRow;
    }

    public int getTableHeight() {
        return tableHeight;
    }

    public void setTableHeight(int tableHeight) {
        this.tableHeight = tableHeight;
    }
}
