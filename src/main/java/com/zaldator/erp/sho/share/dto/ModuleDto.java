/*
 * Describes a module entry with its table and app, choosing a single display value from them.
 */
package com.zaldator.erp.sho.share.dto;

public class ModuleDto {

    private String value;

    private String module;

    private String table;

    private String app;

    public ModuleDto(String module, String table, String app){
        // The value is the table unless the table is empty, e.g. module gl with table "" gives gl;
        // a null table throws NullPointerException here.
        value = table.equals("")? module: table;
        this.module = module;
        this.app = app;
        this.table = table;
    }

    public String getValue() {
        return value;
    }

    public String getModule() {
        // Module and table are uppercased on every read, while value and toString keep the case
        // they were given.
        return module.toUpperCase();
    }

    public String getTable() {
        return table.toUpperCase();
    }

    public String getApp() {
        return app;
    }

    @Override
    public String toString() {
        return "ModuleDto [value=" + value + ", module=" + module + ", table=" + table + ", app=" + app + "]";
    }


}
