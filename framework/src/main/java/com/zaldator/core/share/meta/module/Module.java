package com.zaldator.core.share.meta.module;

import java.util.Map;

public class Module {

    private String name;
    private String mainTable;
    private String mess;
    private final Map<String, MdTable> table = new java.util.LinkedHashMap<>();
    private final Map<String, MdChecker> checker = new java.util.LinkedHashMap<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setMainTable(String mainTable) {
        this.mainTable = mainTable;
    }

    public Map<String,MdTable> getTable() {
        return table;
    }

    public String getMainTable() {
        return mainTable;
    }

    public boolean isUdfEditor() {
        throw new UnsupportedOperationException();
    }

    public boolean isFmEditor() {
        throw new UnsupportedOperationException();
    }

    public void setMess(String arg0) {
        this.mess = arg0;
    }

    public String getExcelGener() {
        throw new UnsupportedOperationException();
    }

    public int getFieldDataGuard() {
        throw new UnsupportedOperationException();
    }

    public String getCodeDupLevel() {
        throw new UnsupportedOperationException();
    }

    public String getMess() {
        return mess;
    }

    public boolean showBeOption() {
        throw new UnsupportedOperationException();
    }

    public Map<String,MdChecker> getChecker() {
        return checker;
    }

    public boolean isUseBe() {
        throw new UnsupportedOperationException();
    }

    public void setCodeDupLevel(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isUseCache() {
        throw new UnsupportedOperationException();
    }

    public String getDataImportConveter() {
        throw new UnsupportedOperationException();
    }

    public String getGenCode_Field() {
        throw new UnsupportedOperationException();
    }

    public boolean isUseAutoGenCode() {
        throw new UnsupportedOperationException();
    }

    public boolean isUseApv() {
        throw new UnsupportedOperationException();
    }

    public void setDataImportConveter(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getApp() {
        throw new UnsupportedOperationException();
    }

    public boolean isFmWithBe() {
        throw new UnsupportedOperationException();
    }

    public boolean isSkipSysBC() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        return name;
    }

    public void setExcelGener(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Map<String,String> getParam() {
        throw new UnsupportedOperationException();
    }

    public void setUseAttach(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isCheckCodeExist() {
        throw new UnsupportedOperationException();
    }
}
