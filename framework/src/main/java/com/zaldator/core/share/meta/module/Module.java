/*
 * Holds one module's definition as mutable properties: its name, app, message code and main table,
 * its feature switches, its code-generation settings, and three ordered maps of its tables,
 * checkers and parameters. The maps are created with the object and exposed only through getters,
 * so callers fill them in place. Readers see entries in the order they were put. checkCodeExist is
 * the only switch that starts true; every other boolean starts false.
 */
package com.zaldator.core.share.meta.module;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A module: a kind of record of an application, made of a main table and the tables that belong
 * to each of its rows, with the checkers that run on it and its parameters (mainFooter,
 * remTable, ...).
 */
public class Module implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * name and mainTable start null while the other strings start empty, so code reading these two
     * must allow for null until they are set.
     */
    private String name;
    private String app = "";
    private String mess = "";
    private String mainTable;
    private boolean useBe;
    private boolean beOption;
    private boolean fmWithBe;
    private boolean skipSysBC;
    private boolean useApv;
    private boolean useAttach;
    private boolean useCache;
    private boolean useAutoGenCode;
    private boolean checkCodeExist = true;
    private boolean udfEditor;
    private boolean fmEditor;
    private String genCode_Field = "";
    private String codeDupLevel = "";
    /**
     * Starts at 0, so a module that never sets it follows the menu's functions, as
     * getFieldDataGuard's comment describes.
     */
    private int fieldDataGuard;
    private String excelGener = "";
    private String dataImportConveter = "";
    /**
     * A LinkedHashMap keeps insertion order, so iterating gives the tables in the order they were
     * added. Putting an existing key again replaces the value but keeps its first position.
     */
    private Map<String, MdTable> table = new LinkedHashMap<>();
    /**
     * Checkers and parameters keep the same insertion order as the table map. None of the three
     * maps has a setter, so the instances created here stay with the module for its whole life.
     */
    private Map<String, MdChecker> checker = new LinkedHashMap<>();
    private Map<String, String> param = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    public String getMainTable() {
        return mainTable;
    }

    public void setMainTable(String mainTable) {
        this.mainTable = mainTable;
    }

    public boolean isUseBe() {
        return useBe;
    }

    public void setUseBe(boolean useBe) {
        this.useBe = useBe;
    }

    /** Whether the screens offer the business entity choice for this module's records. */
    public boolean showBeOption() {
        // Unlike the other flags, this reader is not named isBeOption, so tools that pair
        // properties by is/get and set names will not match it with setBeOption.
        return beOption;
    }

    public void setBeOption(boolean beOption) {
        this.beOption = beOption;
    }

    public boolean isFmWithBe() {
        return fmWithBe;
    }

    public void setFmWithBe(boolean fmWithBe) {
        this.fmWithBe = fmWithBe;
    }

    public boolean isSkipSysBC() {
        return skipSysBC;
    }

    public void setSkipSysBC(boolean skipSysBC) {
        this.skipSysBC = skipSysBC;
    }

    public boolean isUseApv() {
        return useApv;
    }

    public void setUseApv(boolean useApv) {
        this.useApv = useApv;
    }

    public boolean isUseAttach() {
        return useAttach;
    }

    public void setUseAttach(boolean useAttach) {
        this.useAttach = useAttach;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public boolean isUseAutoGenCode() {
        return useAutoGenCode;
    }

    public void setUseAutoGenCode(boolean useAutoGenCode) {
        this.useAutoGenCode = useAutoGenCode;
    }

    public boolean isCheckCodeExist() {
        return checkCodeExist;
    }

    public void setCheckCodeExist(boolean checkCodeExist) {
        this.checkCodeExist = checkCodeExist;
    }

    public boolean isUdfEditor() {
        return udfEditor;
    }

    public void setUdfEditor(boolean udfEditor) {
        this.udfEditor = udfEditor;
    }

    public boolean isFmEditor() {
        return fmEditor;
    }

    public void setFmEditor(boolean fmEditor) {
        this.fmEditor = fmEditor;
    }

    public String getGenCode_Field() {
        return genCode_Field;
    }

    public void setGenCode_Field(String genCode_Field) {
        this.genCode_Field = genCode_Field;
    }

    public String getCodeDupLevel() {
        return codeDupLevel;
    }

    public void setCodeDupLevel(String codeDupLevel) {
        this.codeDupLevel = codeDupLevel;
    }

    /** -1: every field may be edited, 1: none, 0: as the menu's functions allow. */
    public int getFieldDataGuard() {
        return fieldDataGuard;
    }

    public void setFieldDataGuard(int fieldDataGuard) {
        this.fieldDataGuard = fieldDataGuard;
    }

    public String getExcelGener() {
        return excelGener;
    }

    public void setExcelGener(String excelGener) {
        this.excelGener = excelGener;
    }

    public String getDataImportConveter() {
        return dataImportConveter;
    }

    public void setDataImportConveter(String dataImportConveter) {
        this.dataImportConveter = dataImportConveter;
    }

    /**
     * Returns the live map; adding or removing entries through it changes the module itself.
     */
    public Map<String, MdTable> getTable() {
        return table;
    }

    public Map<String, MdChecker> getChecker() {
        return checker;
    }

    public Map<String, String> getParam() {
        return param;
    }
}
