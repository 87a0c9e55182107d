/*
 * Holds one column's definition and derives the Java class of its values from the type string.
 * getValueClass maps the type names to a boxed class, and getJavaType unboxes that class to a
 * primitive where one exists. Free-form settings go into an ordered parameter map, and addParam
 * also copies the "extLookupCheck" key into its boolean flag. Every other member is a plain getter
 * or setter over a field with its own default.
 */
package com.zaldator.core.share.meta.dd;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;

/**
 * A column of the data dictionary: its name, type (the database type: int, int_unsigned, bigint,
 * decimal, bit, date, datetime, varchar, text), length (-1 when unlimited), decimals, default,
 * the pattern that edits it and the message code of its label, with the flags that the screens,
 * the import and export and the checks read.
 */
public class DdColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Defaults to "varchar", which getValueClass maps to String, so a column with no type set is
     * treated as text.
     */
    private String type = "varchar";
    /**
     * -1 stands for unlimited length; any other value is the column's maximum.
     */
    private int length = -1;
    private int decimal;
    /**
     * Unlike defPattern and mess, which start as "", this stays null until a default is set.
     */
    private String defValue;
    private String defPattern = "";
    private String mess = "";
    private String multiLookup = "";
    private boolean required;
    private boolean identity;
    private boolean sys;
    private boolean buildin;
    private boolean udf;
    private boolean i18nField;
    private boolean skipAccess;
    private boolean skipLookup;
    /**
     * These six flags start true, so a column takes part in batch update, import and export and in
     * the lookup, access and expiry checks unless they are turned off. The other flags start
     * false.
     */
    private boolean batchUpdate = true;
    private boolean dataImport = true;
    private boolean dataExport = true;
    private boolean checkLookupVal = true;
    /**
     * Set either directly or through addParam with the key "extLookupCheck".
     */
    private boolean extLookupCheck;
    private boolean checkAccess = true;
    private boolean checkExpired = true;
    private boolean checkLocked;
    private boolean checkApv;
    /**
     * A LinkedHashMap, so getParams lists keys in the order they were first added; adding a key
     * again replaces its value but keeps its place.
     */
    private Map<String, String> param = new LinkedHashMap<>();

    /**
     * The Java class of the column's values as the program's code compares it: int, long, double and boolean for
     * numbers and flags, Date and String (a batch voucher's "empty fields only" compares a number with 0, a text with '').
     */
    public Class<?> getJavaType() {
        // ClassUtils.wrapperToPrimitive returns null for classes that are not wrappers, so Date
        // and String come back unchanged. For example "bigint" gives Long, which unboxes to long,
        // and "bit" gives boolean.
        Class<?> primitive = ClassUtils.wrapperToPrimitive(getValueClass());
        return primitive == null ? getValueClass() : primitive;
    }

    /** The class of the column's values as a table holds them: Integer, Long, Double, Boolean, Date or String. */
    public Class<?> getValueClass() {
        // A null type is matched as "" and falls to String. The match is case-sensitive, so "INT"
        // also gives String.
        switch (type == null ? "" : type) {
        case "int":
        case "tinyint":
        case "smallint":
            return Integer.class;
        case "bigint":
        // An unsigned int can go up to 4294967295, above Integer.MAX_VALUE, so it needs Long.
        case "int_unsigned":
            return Long.class;
        case "decimal":
        case "numeric":
        case "double":
        case "float":
            return Double.class;
        case "bit":
            return Boolean.class;
        case "date":
        case "datetime":
        case "timestamp":
            return Date.class;
        // Covers varchar, text and any name not listed above.
        default:
            return String.class;
        }
    }

    public String getParam(String key) {
        return param.get(key);
    }

    public void addParam(String key, String value) {
        param.put(key, value);
        // The raw string is still kept in the map. Boolean.parseBoolean gives true only for "true"
        // in any letter case, so any other value, or null, clears the flag.
        if ("extLookupCheck".equals(key)) {
            extLookupCheck = Boolean.parseBoolean(value);
        }
    }

    public Map<String, String> getParams() {
        // Returns the field itself, so a caller's changes to the map change the column.
        return param;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public String getDefPattern() {
        return defPattern;
    }

    public void setDefPattern(String defPattern) {
        this.defPattern = defPattern;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    public String getMultiLookup() {
        return multiLookup;
    }

    public void setMultiLookup(String multiLookup) {
        this.multiLookup = multiLookup;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isIdentity() {
        return identity;
    }

    public void setIdentity(boolean identity) {
        this.identity = identity;
    }

    public boolean isSys() {
        return sys;
    }

    public void setSys(boolean sys) {
        this.sys = sys;
    }

    public boolean isBuildin() {
        return buildin;
    }

    public void setBuildin(boolean buildin) {
        this.buildin = buildin;
    }

    public boolean isUdf() {
        return udf;
    }

    public void setUdf(boolean udf) {
        this.udf = udf;
    }

    public boolean isI18nField() {
        return i18nField;
    }

    public void setI18nField(boolean i18nField) {
        this.i18nField = i18nField;
    }

    public boolean isSkipAccess() {
        return skipAccess;
    }

    public void setSkipAccess(boolean skipAccess) {
        this.skipAccess = skipAccess;
    }

    public boolean isSkipLookup() {
        return skipLookup;
    }

    public void setSkipLookup(boolean skipLookup) {
        this.skipLookup = skipLookup;
    }

    public boolean isBatchUpdate() {
        return batchUpdate;
    }

    public void setBatchUpdate(boolean batchUpdate) {
        this.batchUpdate = batchUpdate;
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

    public boolean isCheckLookupVal() {
        return checkLookupVal;
    }

    public void setCheckLookupVal(boolean checkLookupVal) {
        this.checkLookupVal = checkLookupVal;
    }

    public boolean isExtLookupCheck() {
        return extLookupCheck;
    }

    public void setExtLookupCheck(boolean extLookupCheck) {
        this.extLookupCheck = extLookupCheck;
    }

    public boolean isCheckAccess() {
        return checkAccess;
    }

    public void setCheckAccess(boolean checkAccess) {
        this.checkAccess = checkAccess;
    }

    public boolean isCheckExpired() {
        return checkExpired;
    }

    public void setCheckExpired(boolean checkExpired) {
        this.checkExpired = checkExpired;
    }

    public boolean isCheckLocked() {
        return checkLocked;
    }

    public void setCheckLocked(boolean checkLocked) {
        this.checkLocked = checkLocked;
    }

    public boolean isCheckApv() {
        return checkApv;
    }

    public void setCheckApv(boolean checkApv) {
        this.checkApv = checkApv;
    }
}
