package com.zaldator.core.share.meta.search;

import java.util.List;
import java.util.Map;

public class StSearchInfo {

    public static String CACHE_KEY;

    public void setGenSqlEJBClass(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Map<Long, Format> getSysFormats() {
        throw new UnsupportedOperationException();
    }

    public void setName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Format getUdfSysFormat() {
        throw new UnsupportedOperationException();
    }

    public void resetInit() {
        throw new UnsupportedOperationException();
    }

    public String getAccessField() {
        throw new UnsupportedOperationException();
    }

    public String getAccessModule() {
        throw new UnsupportedOperationException();
    }

    public String getSrcSt() {
        throw new UnsupportedOperationException();
    }

    public String getDefCond() {
        throw new UnsupportedOperationException();
    }

    public String getGenSqlEJBClass() {
        throw new UnsupportedOperationException();
    }

    public List<Slave> getSlave() {
        throw new UnsupportedOperationException();
    }

    public String getFieldMess(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMess() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public void initInfoData() {
        throw new UnsupportedOperationException();
    }

    public void setDefCond(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getStKey() {
        throw new UnsupportedOperationException();
    }

    public List getBindConds() {
        throw new UnsupportedOperationException();
    }

    public Map<String,String> getTableAlias() {
        throw new UnsupportedOperationException();
    }

    public void setSupportUdfCond(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public Format getI18nSysFormats(int arg0) {
        throw new UnsupportedOperationException();
    }

    public UdfLookupInfo getUdfLookup() {
        throw new UnsupportedOperationException();
    }
}
