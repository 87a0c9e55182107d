package com.zaldator.core.share.meta.module;

import java.util.List;

public class MdTable {

    private String name;
    private String hpk;
    private String discriminatorColumn;

    public void setHpk(String hpk) {
        this.hpk = hpk;
    }

    public void setDiscriminatorColumn(String discriminatorColumn) {
        this.discriminatorColumn = discriminatorColumn;
    }

    public static String cpnType_table;

    public void setDelete(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public String getDiscriminatorColumn() {
        return discriminatorColumn;
    }

    public void setName(String arg0) {
        this.name = arg0;
    }

    public String getHpk() {
        return hpk;
    }

    public boolean isUdf() {
        throw new UnsupportedOperationException();
    }

    public void setDataExport(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setUpdate(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setRead(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public String getCpnType() {
        throw new UnsupportedOperationException();
    }

    public String getSfKey() {
        throw new UnsupportedOperationException();
    }

    public void setCreate(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getHfName() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        return name;
    }

    public String getHfKey() {
        throw new UnsupportedOperationException();
    }

    public void setDataImport(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isFieldRightSetting() {
        throw new UnsupportedOperationException();
    }

    public List getColumnOrderList() {
        throw new UnsupportedOperationException();
    }
}
