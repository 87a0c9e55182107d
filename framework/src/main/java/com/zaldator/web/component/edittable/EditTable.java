package com.zaldator.web.component.edittable;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.ui.config.Option;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIPanel;

public class EditTable extends UIPanel {

    public void startOption(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void fireTableDataChanged() {
        throw new UnsupportedOperationException();
    }

    public Option getColumnGroup(int arg0) {
        throw new UnsupportedOperationException();
    }

    public void setPartialUpdate(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public String getTableName() {
        throw new UnsupportedOperationException();
    }

    public List<String> getPartialUpdateList() {
        throw new UnsupportedOperationException();
    }

    public void getColumnInfo() {
        throw new UnsupportedOperationException();
    }

    public void setNewIndex(int arg0) {
        throw new UnsupportedOperationException();
    }

    public String getCellRowid() {
        throw new UnsupportedOperationException();
    }

    public int getCellRow() {
        throw new UnsupportedOperationException();
    }

    public int getOrgIndex() {
        throw new UnsupportedOperationException();
    }

    public String getCellColumnName() {
        throw new UnsupportedOperationException();
    }

    public Option getColumn(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getPrimarykey() {
        throw new UnsupportedOperationException();
    }

    public List<String> getColumnKey() {
        throw new UnsupportedOperationException();
    }

    public Serializable getCellCol() {
        throw new UnsupportedOperationException();
    }

    public SqlTable getLookupResult() {
        throw new UnsupportedOperationException();
    }

    public int getNewIndex() {
        throw new UnsupportedOperationException();
    }

    public void addOption(Option arg0) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Option> getColumnOption() {
        throw new UnsupportedOperationException();
    }

    public Map<String,String> getCopyMap() {
        throw new UnsupportedOperationException();
    }

    public void fireTableRowUpdate(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCellRowid(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void endOption(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getActionCommand() {
        throw new UnsupportedOperationException();
    }

    public EditTableModel getModel() {
        throw new UnsupportedOperationException();
    }

    public Option getBuildColumn(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTriggerAddRow(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
