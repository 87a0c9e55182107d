/*
 * Holds the definition of one table of a module as plain mutable properties, with no logic of its
 * own. The key strings start empty, and the six data permissions start true. So a table that sets
 * nothing allows create, read, update, delete, import and export. Callers read and change the
 * column order through the list from getColumnOrderList, since there is no setter for it.
 */
package com.zaldator.core.share.meta.module;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A table of a module. The main table has no component type; a footer ("table") or a one-row
 * part of the record ("form") holds the main record's id in its hpk column. A sub-footer names
 * its footer (hfName) and the columns that join its rows to that footer's rows (hfKey in the
 * footer, sfKey in the sub-footer, several separated by ';').
 */
public class MdTable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by every instance; cpnType holds one of these two values, or stays empty for the main
     * table.
     */
    public static String cpnType_table = "table";
    public static String cpnType_form = "form";

    private String name;
    /**
     * Empty by default, which marks the table as the module's main table.
     */
    private String cpnType = "";
    private String hpk = "";
    private String hfName = "";
    /**
     * hfName, hfKey and sfKey stay empty unless the definition makes this table a sub-footer.
     */
    private String hfKey = "";
    private String sfKey = "";
    private String discriminatorColumn = "";
    /**
     * Starts false, unlike the permission flags below.
     */
    private boolean udf;
    /**
     * Each of these flags starts true, so a definition only changes the ones it turns off.
     */
    private boolean fieldRightSetting = true;
    private boolean create = true;
    private boolean read = true;
    private boolean update = true;
    private boolean delete = true;
    private boolean dataImport = true;
    private boolean dataExport = true;
    private List<String> columnOrderList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCpnType() {
        return cpnType;
    }

    public void setCpnType(String cpnType) {
        this.cpnType = cpnType;
    }

    public String getHpk() {
        return hpk;
    }

    public void setHpk(String hpk) {
        this.hpk = hpk;
    }

    public String getHfName() {
        return hfName;
    }

    public void setHfName(String hfName) {
        this.hfName = hfName;
    }

    public String getHfKey() {
        return hfKey;
    }

    public void setHfKey(String hfKey) {
        this.hfKey = hfKey;
    }

    public String getSfKey() {
        return sfKey;
    }

    public void setSfKey(String sfKey) {
        this.sfKey = sfKey;
    }

    public String getDiscriminatorColumn() {
        return discriminatorColumn;
    }

    public void setDiscriminatorColumn(String discriminatorColumn) {
        this.discriminatorColumn = discriminatorColumn;
    }

    public boolean isUdf() {
        return udf;
    }

    public void setUdf(boolean udf) {
        this.udf = udf;
    }

    public boolean isFieldRightSetting() {
        return fieldRightSetting;
    }

    public void setFieldRightSetting(boolean fieldRightSetting) {
        this.fieldRightSetting = fieldRightSetting;
    }

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isDataImport() {
        return dataImport;
    }

    public void setDataImport(boolean dataImport) {
        this.dataImport = dataImport;
    }

    public boolean isDataExport() {
        return dataExport;
    }

    public void setDataExport(boolean dataExport) {
        this.dataExport = dataExport;
    }

    /**
     * Returns the stored list itself, not a copy, and there is no setter. Adding, removing or
     * reordering columns is done on this list and changes the table directly.
     */
    public List<String> getColumnOrderList() {
        return columnOrderList;
    }
}
