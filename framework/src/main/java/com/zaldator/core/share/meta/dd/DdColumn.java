package com.zaldator.core.share.meta.dd;

public class DdColumn {

    public Class<?> getJavaType() {
        throw new UnsupportedOperationException();
    }

    public boolean isSkipLookup() {
        throw new UnsupportedOperationException();
    }

    public boolean isBatchUpdate() {
        throw new UnsupportedOperationException();
    }

    public void setType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setDefValue(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isDataExport() {
        throw new UnsupportedOperationException();
    }

    public boolean isUdf() {
        throw new UnsupportedOperationException();
    }

    public boolean isCheckLocked() {
        throw new UnsupportedOperationException();
    }

    public void setMess(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isSys() {
        throw new UnsupportedOperationException();
    }

    public String getMess() {
        throw new UnsupportedOperationException();
    }

    public boolean isIdentity() {
        throw new UnsupportedOperationException();
    }

    public boolean isSkipAccess() {
        throw new UnsupportedOperationException();
    }

    public boolean isDataImport() {
        throw new UnsupportedOperationException();
    }

    public void setSys(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isRequired() {
        throw new UnsupportedOperationException();
    }

    public int getDecimal() {
        throw new UnsupportedOperationException();
    }

    public boolean isCheckAccess() {
        throw new UnsupportedOperationException();
    }

    public boolean isExtLookupCheck() {
        throw new UnsupportedOperationException();
    }

    public String getMultiLookup() {
        throw new UnsupportedOperationException();
    }

    public boolean isCheckLookupVal() {
        throw new UnsupportedOperationException();
    }

    public void setName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isCheckExpired() {
        throw new UnsupportedOperationException();
    }

    public void setDataExport(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public String getDefValue() {
        throw new UnsupportedOperationException();
    }

    public boolean isBuildin() {
        throw new UnsupportedOperationException();
    }

    public String getDefPattern() {
        throw new UnsupportedOperationException();
    }

    public void setDefPattern(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public void setExtLookupCheck(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public String getType() {
        throw new UnsupportedOperationException();
    }

    public boolean isCheckApv() {
        throw new UnsupportedOperationException();
    }

    public int getLength() {
        throw new UnsupportedOperationException();
    }

    public String getParam(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setDataImport(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setBuildin(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void addParam(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean isI18nField() {
        throw new UnsupportedOperationException();
    }

    public void setSkipAccess(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
