package com.zaldator.core.share.meta.search;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class StParameter {

    public Set<String> getExtraFields() {
        throw new UnsupportedOperationException();
    }

    public void setCheckExpired(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFooterConds(List<FormatCond> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setNeedCount(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public Map getExtInfo() {
        throw new UnsupportedOperationException();
    }

    public List getApBindConds() {
        throw new UnsupportedOperationException();
    }

    public List<FormatCond> getAppendConds() {
        throw new UnsupportedOperationException();
    }

    public void setUserConds(List<FormatCond> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMenu(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setIdField_only(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFormat(Format arg0) {
        throw new UnsupportedOperationException();
    }

    public void setEndRow(int arg0) {
        throw new UnsupportedOperationException();
    }

    public long getBeId() {
        throw new UnsupportedOperationException();
    }

    public String getQuickSearchStr() {
        throw new UnsupportedOperationException();
    }

    public void addExtraField(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Format getFormat() {
        throw new UnsupportedOperationException();
    }

    public String getStSearch() {
        throw new UnsupportedOperationException();
    }

    public void setAppendConds(List<FormatCond> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setBeId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public void setStartRow(int arg0) {
        throw new UnsupportedOperationException();
    }

    public void setModuleSearch(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFormatCondSkip(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCheckAccess(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setNeedShow(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isCheckAccess() {
        throw new UnsupportedOperationException();
    }

    public void setQuickSearchStr(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isCheckExpired() {
        throw new UnsupportedOperationException();
    }

    public void setBindCondSkip(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCheckLocked(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setUdfSearchCondStr(String arg0) {
        throw new UnsupportedOperationException();
    }

    public int getEndRow() {
        throw new UnsupportedOperationException();
    }

    public int getStartRow() {
        throw new UnsupportedOperationException();
    }

    public void setSrcColumn(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Map getParams() {
        throw new UnsupportedOperationException();
    }

    public void setCheckApv(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setSrcTable(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setStSearch(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isAutoComplete() {
        throw new UnsupportedOperationException();
    }

    public void addParam(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }
}
