package com.zaldator.core.share.entity;

import com.zaldator.core.share.data.SqlTable;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One record of a module: its main table (one row) and its sub tables, each named by its table
 * name. {@link #getData(String)} reads any of them by name, the main table included.
 */
public class SqlEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String moduleType;

    private String mainTableName;

    private SqlTable mainData;

    private Map<String, SqlTable> subDatas = new LinkedHashMap<>();

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public String getMainTableName() {
        return mainTableName;
    }

    public void setMainTableName(String mainTableName) {
        this.mainTableName = mainTableName;
    }

    public SqlTable getMainData() {
        return mainData;
    }

    public void setMainData(SqlTable mainData) {
        this.mainData = mainData;
    }

    public Map<String, SqlTable> getSubDatas() {
        return subDatas;
    }

    public void setSubDatas(Map<String, SqlTable> subDatas) {
        this.subDatas = subDatas;
    }

    /** The named table: the main table under its name, else the sub table; null when neither. */
    public SqlTable getData(String tableName) {
        if (tableName != null && tableName.equals(mainTableName)) {
            return mainData;
        }
        return subDatas == null ? null : subDatas.get(tableName);
    }
}
